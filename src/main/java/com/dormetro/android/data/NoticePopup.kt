/*
 * Immutable popup notice record that implements Serializable, so it can be stored or passed as a
 * single value.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.NoticeEventType
import com.dormetro.android.enumtype.PopupCloseType
import java.io.Serializable

data class NoticePopup(
        val idx : Long,
        val popupCloseType : PopupCloseType,
        val eventType : NoticeEventType,
        val rurl : String,
        val imageUrl : String
) : Serializable
