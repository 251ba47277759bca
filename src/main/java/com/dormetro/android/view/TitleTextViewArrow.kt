/*
 * Shows the same title and value display as TitleTextView, inflated from an arrow variant layout
 * and read from the same TitleTextView attributes. Colors are applied directly in initView. The
 * required-mark highlight is posted so that it sees the title set by applyAttributes. The class
 * itself exposes no setter, so the value comes from XML attributes.
 */
package com.dormetro.android.view

import android.content.Context
import android.content.res.TypedArray
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.dormetro.android.R
import app.ui.ColorResolver

class TitleTextViewArrow @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        initView(context)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.TitleTextView)
        setTypeArray(typeArray)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.title_text_view_arrow, this, false)
            .also { addView(it) }

        // Posted rather than run now: the title is still empty until setTypeArray fills it after
        // initView returns.
        findViewById<TextView>(R.id.tv_title).post {
            highlightRequiredMark(context)
        }

        // These colors survive setTypeArray, which changes only text and hint.
        findViewById<TextView>(R.id.tv_title).setTextColor(ColorResolver.resolveColor(context, colorRes =R.color.text_primary))
        findViewById<TextView>(R.id.tv_value).setHintTextColor(ColorResolver.resolveColor(context, colorRes =R.color.text_hint))
        findViewById<TextView>(R.id.tv_value).setTextColor(ColorResolver.resolveColor(context, colorRes =R.color.text_primary))
    }

    private fun setTypeArray(typeArray: TypedArray) {
        val title = typeArray.getString(R.styleable.TitleTextView_title)
        findViewById<TextView>(R.id.tv_title).text = title

        val value = typeArray.getString(R.styleable.TitleTextView_value)
        val hint = typeArray.getString(R.styleable.TitleTextView_hint)
        findViewById<TextView>(R.id.tv_value).text = value
        findViewById<TextView>(R.id.tv_value).hint = hint

        // Recycled after the last read; the array must not be used past this point.
        typeArray.recycle()
    }

    private fun highlightRequiredMark(context: Context) {
        val text = findViewById<TextView>(R.id.tv_title).text.toString()
        // Searches the plain string, so only the first asterisk matters; e.g. "Phone*" gives 5.
        val start = text.indexOf("*")

        // Index 0 or -1 skips highlighting, so a leading asterisk keeps the title color.
        if (start > 0) {
            // A fresh SpannableString from the plain text drops any styling the title had before.
            val spannable = SpannableString(findViewById<TextView>(R.id.tv_title).text.toString())
            spannable.setSpan(
                ForegroundColorSpan(ColorResolver.resolveColor(context, colorRes =R.color.required)),
                // startIndex
                start,
                // endIndex
                start + 1,
                // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE 배제
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            findViewById<TextView>(R.id.tv_title).setText(spannable)
        }
    }
}
