package app.ui

import android.content.Context

/** Resolves a color resource for views that hold a Context rather than an Activity. */
object ColorResolver {
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = context.getColor(colorRes)

    /**
     * Same result as getColor, under a second name.
     */
    @JvmStatic
    fun resolveColor(context: Context, colorRes: Int): Int = getColor(context, colorRes)
}
