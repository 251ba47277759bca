/*
 * Read-only compound view showing a title and a value, inflated from its own layout but configured
 * through the TitleTextView attribute set, so attributes written for that view apply here too.
 */
package com.dormetro.android.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.dormetro.android.R

class ProfileTitleTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        // Inflation comes before attribute handling because setTypeArray writes into tv_title and
        // tv_value.
        initView(context)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.TitleTextView)
        setTypeArray(typeArray)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.profile_title_text_view, this, false)
            .also { addView(it) }
    }

    private fun setTypeArray(typeArray: TypedArray) {
        val title = typeArray.getString(R.styleable.TitleTextView_title)
        findViewById<TextView>(R.id.tv_title).text = title

        val value = typeArray.getString(R.styleable.TitleTextView_value)
        val hint = typeArray.getString(R.styleable.TitleTextView_hint)
        findViewById<TextView>(R.id.tv_value).text = value
        // A null hint from an absent attribute clears any hint the layout defined.
        findViewById<TextView>(R.id.tv_value).hint = hint

        typeArray.recycle()
    }

    fun setText(text: String?) {
        // Null is ignored, keeping the current value.
        text?.let {
            findViewById<TextView>(R.id.tv_value).text = it
        }
    }
}
