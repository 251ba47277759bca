/*
 * Holds home state, which consists solely of a non-null NoticeAlarmData notice.
 */
package com.dormetro.android.data

data class HomeStateDTO(
    val notice: NoticeAlarmData
)
