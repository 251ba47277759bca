package com.dormetro.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Shows the digits entered on the screen's own keypad; the callers set its text, so it takes no
 * focus and opens no keyboard.
 */
class PinView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    init {
        // Not focusable, so a tap raises no soft keyboard. The text changes only when the callers
        // set it.
        isFocusable = false
        isCursorVisible = false
    }
}
