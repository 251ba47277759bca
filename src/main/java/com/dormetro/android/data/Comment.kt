package com.dormetro.android.data

import com.dormetro.android.utils.DateUtils.instance as DateUtils
import kotlinx.serialization.Serializable
import java.io.Serializable as JavaSerializable

/**
 * A comment or a reply (parentId set) on a board; nested in Board, so it supports both kotlinx and
 * Java serialization.
 */
@Serializable
data class Comment(
    var id: Long? = null,
    var boardId: Long = 0,
    var parentId: Long? = null,
    var contents: String? = null,
    var uid: String? = null,
    var nickname: String? = null,
    var recommendCount: Int? = null,
    var createOn: Long? = null,
    var isMine: Boolean? = null,
    var isWriter: Boolean? = null,
    var isReport: Boolean? = null,
    var isBlock: Boolean? = null
) : JavaSerializable {
    /**
     * Nickname, a middle dot, then the relative time. createOn must be set or this throws.
     */
    fun getInfo(privateNickname: String): String = "${getNickname(privateNickname)} · ${
        DateUtils.formatRelativeTime(createOn!!)}"

    /**
     * A null nickname shows the private placeholder passed in.
     */
    fun getNickname(privateNickname: String): String = nickname ?: privateNickname
}
