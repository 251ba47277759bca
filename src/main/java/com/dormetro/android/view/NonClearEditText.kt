/*
 * Compound input field built from an inflated layout holding a title TextView and an EditText,
 * configured from XML attributes. The constructor inflates first and then reads attributes,
 * because attribute handling writes into the inflated children. Tapping anywhere in the container
 * focuses the EditText and opens the keyboard, and setText and getText give the host a string view
 * of the field.
 */
package com.dormetro.android.view

import android.content.Context
import android.content.res.TypedArray
import android.text.InputFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dormetro.android.R
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import app.ui.KeyboardUtils

class NonClearEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        // Must precede applyAttributes, because setTypeArray looks up tv_title and etValue, which
        // exist only after inflation.
        initView(context)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.NonClearEditText)
        setTypeArray(typeArray)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with attachToRoot false and then added, so the layout root becomes this view's
        // single child.
        inflater.inflate(R.layout.non_clear_edit_text, this, false)
            .also { addView(it) }

        findViewById<LinearLayout>(R.id.container).setOnClickListener {
            findViewById<EditText>(R.id.etValue).apply {
                requestFocus()
            }

            KeyboardUtils.showKeyboard(findViewById<EditText>(R.id.etValue))
        }
    }

    private fun setTypeArray(typeArray: TypedArray) {
        val title = typeArray.getString(R.styleable.NonClearEditText_title)
        findViewById<TextView>(R.id.tv_title).text = title

        // Only these two attribute strings change the input type; any other value, or none, keeps
        // the layout's own setting.
        when (typeArray.getString(R.styleable.NonClearEditText_inputType)) {
            "textEmailAddress" -> findViewById<EditText>(R.id.etValue).inputType = 0x00000021
            "textPassword" -> findViewById<EditText>(R.id.etValue).inputType = 0x00000081
        }

        // -1 marks an unset attribute. Only a positive length installs a LengthFilter, replacing
        // any filters already on the field; e.g. 10 caps typing at 10 characters.
        val maxLength = typeArray.getInt(R.styleable.NonClearEditText_maxLength, -1)
        LogUtil.d("QZ", "setTypeArray(), etValue. maxLength : $maxLength")
        if(maxLength > 0) {
            findViewById<EditText>(R.id.etValue).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }

        val text = typeArray.getString(R.styleable.NonClearEditText_text)
        val hint = typeArray.getString(R.styleable.NonClearEditText_hint)
        findViewById<EditText>(R.id.etValue).setText(text)
        findViewById<EditText>(R.id.etValue).setHint(hint)

        // Recycled last, after every attribute has been read.
        typeArray.recycle()
    }

    fun setText(text: String?) {
        // A null argument leaves the current text untouched.
        text?.let {
            findViewById<EditText>(R.id.etValue).setText(it)
        }
    }

    fun getText() : String {
        // Returns an empty string when nothing is typed, never null.
        return findViewById<EditText>(R.id.etValue).text.toString()
    }
}
