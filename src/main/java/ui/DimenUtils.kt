package ui

import android.content.res.Resources
import android.util.TypedValue

/** Converts dp to pixels with the device's display metrics. */
object DimenUtils {
    /**
     * Uses the system display metrics, not a Context, and truncates the result. For example, 8 dp
     * at density 2.0 gives 16 px.
     */
    fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), Resources.getSystem().displayMetrics).toInt()
}
