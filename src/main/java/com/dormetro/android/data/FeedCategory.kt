/*
 * Feed category identified by its code string and serializable via both kotlinx.serialization and
 * java.io.Serializable. Each is*Category check compares code to a literal or a FeedCategoryKt
 * constant.
 */
package com.dormetro.android.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedCategory(
    val code: String,
    val name: String,
    private val new: Boolean = false,
    private val nickname: Boolean = false
) : java.io.Serializable {

    fun isAdultCategory(): Boolean {
        return code == "ADULT"
    }

    fun isAllCategory(): Boolean {
        return code == FeedCategoryKt.CODE_ALL
    }

    fun isDiaryCategory(): Boolean {
        return code == "DIARY"
    }

    fun isGroupCategory(): Boolean {
        return code == "GROUP"
    }

    fun isHotCategory(): Boolean {
        return code == FeedCategoryKt.CODE_HOT
    }

    fun isMeetCategory(): Boolean {
        return code == FeedCategoryKt.CODE_MEET
    }

    fun isNew(): Boolean {
        return new
    }

    fun isNickname(): Boolean {
        return nickname
    }

    fun isNoticeCategory(): Boolean {
        return code == "NOTICE"
    }

}
