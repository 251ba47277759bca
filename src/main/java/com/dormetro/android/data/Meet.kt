/*
 * Serializable meeting post with helpers that build display strings and check its creation date
 * against the expected day.
 */
package com.dormetro.android.data

import com.dormetro.android.SisApp
import com.dormetro.android.enumtype.MeetCategory
import com.dormetro.android.enumtype.MeetTime
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import java.io.Serializable
import java.util.Date

data class Meet(
    var id: Long? = null,
    var categoryInt: Int? = null,
    var category: MeetCategory? = null,
    var time: MeetTime? = null,
    var place: String? = null,
    var contents: String? = null,
    var createOn: Long? = null,
    var isClose: Boolean = false,
    var isReport: Boolean = false,
    var user: User? = null
) : Serializable {

    fun isToday() : Boolean {
        // createOn must be non-null; formatting it with SisApp.dateFormat makes it comparable to
        // SisApp's stored date strings.
        val createDate: String = SisApp.dateFormat.format(Date(createOn!!))
        // For TODAY or NOW the creation date must equal SisApp.todayDate; any other time,
        // including null, compares against SisApp.yesterdayDate.
        return if (time == MeetTime.TODAY || time == MeetTime.NOW) {
            return SisApp.todayDate == createDate
        } else {
            SisApp.yesterdayDate == createDate
        }
    }

    fun getInfo(): String {
        // Also requires non-null createOn; a null user prints "null".
        return "${user?.nickname} · ${DateUtils.formatRelativeTime(createOn!!)}"
    }

    fun getTitle(): String {
        return "${time?.text} / $place / ${category?.categoryName}"
    }

}
