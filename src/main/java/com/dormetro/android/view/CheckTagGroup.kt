/*
 * Lays out a row-wrapping group of pill-shaped text tags and forwards each tap to one listener.
 * setTags rebuilds the children, and onMeasure and onLayout walk them with the same wrap rule and
 * spacing, so the measured height matches the rows placed. Each TagView draws its own check state;
 * only code outside the group, such as the click listener, calls setChecked.
 */
package com.dormetro.android.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Checkable tags laid out left to right, wrapping to a new row when a row is full. A click on a
 * tag is only reported to the listener; the listener decides which tags change their check.
 */
class CheckTagGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    /**
     * Read when a tag is clicked, not when it is built, so a listener set after setTags still gets
     * clicks; until one is set, clicks do nothing.
     */
    private var onCheckTagClickListener: ((View?) -> Unit)? = null
    /**
     * Pixel gap between tags in a row and between rows, fixed at construction from the display
     * density.
     */
    private val spacing = dp(8)

    /**
     * Replaces every tag; the new TagViews all start unchecked, so earlier checks are lost.
     */
    fun setTags(tags: List<String>) {
        removeAllViews()
        for (tag in tags) {
            addView(TagView(context).apply {
                text = tag
                setOnClickListener { onCheckTagClickListener?.invoke(it) }
            })
        }
    }

    fun setOnCheckTagClickListener(listener: (View?) -> Unit) {
        onCheckTagClickListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var rowHeight = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 test puts a tag wider than the row on a row of its own instead of leaving
            // an empty row before it.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                height += rowHeight + spacing
                x = 0
                rowHeight = 0
            }
            // The gap counts toward the fit: with 300 px free and 8 px spacing, three 100 px tags
            // wrap after two, since the third starts at 216 and would end at 316.
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The last row adds no trailing gap; with no tags the height is only the padding.
        height += rowHeight + paddingTop + paddingBottom
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxX = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Same wrap test as onMeasure, shifted by paddingLeft, so tags land on the rows the
            // measured height counted.
            if (x > paddingLeft && x + child.measuredWidth > maxX) {
                y += rowHeight + spacing
                x = paddingLeft
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * One tag; its check state shows as the view's selected state (filled when checked).
     */
    class TagView(context: Context) : TextView(context) {
        private var checked = false

        init {
            gravity = Gravity.CENTER
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
            setChecked(false)
        }

        fun isChecked(): Boolean = checked

        fun setChecked(checked: Boolean) {
            this.checked = checked
            isSelected = checked
            // A new drawable on each call, with a 2 px gray outline and a 100 px radius that
            // rounds short tags into pills.
            background = GradientDrawable().apply {
                cornerRadius = 100f
                setStroke(2, Color.GRAY)
                setColor(if (checked) Color.DKGRAY else Color.TRANSPARENT)
            }
            setTextColor(if (checked) Color.WHITE else Color.DKGRAY)
        }
    }
}
