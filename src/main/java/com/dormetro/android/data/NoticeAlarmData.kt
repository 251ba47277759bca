/*
 * Pairs the latest notice and activity indexes and asks stored preferences whether either counts
 * as new.
 */
package com.dormetro.android.data

import com.dormetro.android.utils.AppPref.instance as AppPref
data class NoticeAlarmData(val lastNotiIdx : Long,
                           val lastActIdx : Long){

    fun isNew() : Boolean{
        return AppPref.hasNewNotice(lastNotiIdx) || AppPref.hasNewActivity(lastActIdx)
    }
}
