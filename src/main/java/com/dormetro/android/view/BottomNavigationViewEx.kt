package com.dormetro.android.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Bottom navigation with the few extra switches the main screen sets: item animation, shifting
 * mode, label text size and icon size. Sizes apply to the items present when they are called.
 */
class BottomNavigationViewEx @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : BottomNavigationView(context, attrs) {

    /**
     * Turns the horizontal translation of items on selection on or off.
     */
    fun enableAnimation(enable: Boolean) {
        isItemHorizontalTranslationEnabled = enable
    }

    fun enableShiftingMode(enable: Boolean) {
        // Shifting on uses LABEL_VISIBILITY_AUTO. Off labels every item at all times.
        labelVisibilityMode = if (enable) LABEL_VISIBILITY_AUTO else LABEL_VISIBILITY_LABELED
    }

    /** Text size in sp for both the selected and the unselected label of every item. */
    fun setTextSize(sp: Float) {
        // Every descendant of each item is visited, so the selected and the unselected label both
        // get the size.
        itemViews().forEach { item -> forEachChild(item) { (it as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp) } }
    }

    /** Icon width and height in dp. */
    fun setIconSize(width: Float, height: Float) {
        val metrics = resources.displayMetrics
        // Converts dp to pixels and truncates. For example, 24 dp at density 2.0 gives 48 px.
        val w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics).toInt()
        val h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics).toInt()
        itemViews().forEach { item ->
            forEachChild(item) { child ->
                if (child is ImageView) {
                    child.layoutParams = child.layoutParams.apply {
                        this.width = w
                        this.height = h
                    }
                }
            }
        }
    }

    private fun itemViews(): List<BottomNavigationItemView> {
        // The menu view is expected as the first child. Without it the list is empty and the size
        // setters change nothing.
        val menuView = getChildAt(0) as? BottomNavigationMenuView ?: return emptyList()
        return (0 until menuView.childCount).mapNotNull { menuView.getChildAt(it) as? BottomNavigationItemView }
    }

    private fun forEachChild(group: ViewGroup, action: (View) -> Unit) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            action(child)
            // A group gets the action before its own children.
            if (child is ViewGroup) forEachChild(child, action)
        }
    }
}
