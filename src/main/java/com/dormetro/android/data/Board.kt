/*
 * Holds one feed post's fields as a model that works with both kotlinx and Java serialization, and
 * builds its display line from the author name and relative creation time.
 */
package com.dormetro.android.data

import com.dormetro.android.utils.DateUtils.instance as DateUtils
import kotlinx.serialization.Serializable
import java.io.Serializable as JavaSerializable

@Serializable
data class Board (
    var id: Long?=null,
    var categoryInt: Int?=null,
    var categoryData: FeedCategory?=null,
    var nickname: String?=null,
    var uid: String?=null,
    var title: String?=null,
    var contents: String?=null,
    var recommendCount: Int?=null,
    var commentCount: Int?=null,
    var viewCount: Int?=null,
    var createOn: Long?=null,
    var isClose: Boolean= false,
    var isReport: Boolean= false,
    var isMine: Boolean= false,
    var isBookmarks: Boolean= false,
    var hasImage: Boolean= false,
    var comments: List<Comment>?=null,
    var images: List<String>?=null
): JavaSerializable
{
    // Joins the resolved nickname and the relative time of createOn with " · "; a null createOn
    // throws.
    fun getInfo(privateNickname: String): String = "${getNickname(privateNickname)} · ${
        DateUtils.formatRelativeTime(createOn!!)}"

    fun getNickname(privateNickname: String): String{
        // A null nickname falls back to the caller's privateNickname.
        return if(this.nickname==null){
            privateNickname
        } else {
            this.nickname!!
        }
    }
}
