/*
 * Labelled value display that inflates a title and value pair, applies resolved colors, then fills
 * both from the TitleTextView attributes. The title's first asterisk after its start is recolored
 * as a required mark. This happens only in a posted task, so it runs after the constructor has set
 * the title from attributes. setText replaces only the value line.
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

class TitleTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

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
        inflater.inflate(R.layout.title_text_view, this, false)
            .also { addView(it) }

        val tvTitle = findViewById<TextView>(R.id.tv_title)

        tvTitle.setTextColor(ColorResolver.resolveColor(context, colorRes =R.color.text_primary))

        // Deferred with post because the title text is not set until applyAttributes runs after
        // initView; highlighting now would search an empty title.
        tvTitle.post {
            highlightRequiredMark(context)
        }


        val tvValue = findViewById<TextView>(R.id.tv_value)
        // The hint color shows when the value is empty, which is when the hint from attributes
        // appears.
        tvValue.setHintTextColor(ColorResolver.resolveColor(context, colorRes =R.color.text_hint))
        tvValue.setTextColor(ColorResolver.resolveColor(context, colorRes =R.color.text_primary))
    }

    private fun setTypeArray(typeArray: TypedArray) {
        val title = typeArray.getString(R.styleable.TitleTextView_title)
        findViewById<TextView>(R.id.tv_title).text = title

        val value = typeArray.getString(R.styleable.TitleTextView_value)
        val hint = typeArray.getString(R.styleable.TitleTextView_hint)
        // Either string may be null when its attribute is absent, leaving the value empty or
        // without a hint.
        findViewById<TextView>(R.id.tv_value).text = value
        findViewById<TextView>(R.id.tv_value).hint = hint

        typeArray.recycle()
    }

    fun setText(text: String?) {
        text?.let {
            findViewById<TextView>(R.id.tv_value).text = it
        }
    }

    private fun highlightRequiredMark(context: Context) {
        val text = findViewById<TextView>(R.id.tv_title).text.toString()
        // Only the first asterisk is found; later ones keep the normal color.
        val start = text.indexOf("*")

        // A mark at index 0, or no mark (-1), is left uncolored. For example, for "Name*" start is
        // 4 and the span covers index 4 up to 5, the asterisk alone.
        if (start > 0) {
            // Built from the plain string, so any earlier spans on the title are dropped.
            val spannable = SpannableString(findViewById<TextView>(R.id.tv_title).text.toString())
            spannable.setSpan(
                ForegroundColorSpan(ColorResolver.resolveColor(context, colorRes =R.color.required)),
                start,
                start + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            findViewById<TextView>(R.id.tv_title).setText(spannable)
        }
    }
}
