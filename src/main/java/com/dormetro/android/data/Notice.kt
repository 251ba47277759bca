/*
 * Immutable, serializable notice record whose creation timestamp is formatted for display when
 * asked.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.NoticeEventType
import com.dormetro.android.enumtype.NoticeType
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import java.io.Serializable

data class Notice(
        val id : Long,
        val noticeType : NoticeType,
        val eventType : NoticeEventType,
        val title : String,
        val contents : String,
        val createOn : Long
) : Serializable
{
    // Formats createOn on every call through the shared DateUtils instance, and caches nothing.
    fun getDate() : String{
        return DateUtils.formatDotDate(createOn)
    }

}
