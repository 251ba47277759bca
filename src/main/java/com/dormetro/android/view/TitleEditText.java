/*
 * An edit text with themed colors and a clear button drawn as its end compound drawable. A text
 * watcher shows the button only while there is text. A touch listener empties the field when a
 * finger lifts over the button's area on the right.
 */
package com.dormetro.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import app.ui.ColorResolver;

public final class TitleEditText extends AppCompatEditText {

    public Map valuesMap;
    private TextView clearButtonHint;
    private Drawable clearButtonDrawable;


    public TitleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        valuesMap = new LinkedHashMap();
        initViews(context);
    }

    private final void initViews(Context context) {

        this.setBackgroundColor(ColorResolver.getColor(context, R.color.titleEditBackground));
        this.setHintTextColor(ColorResolver.getColor(context, R.color.titleEditHint));
        this.setTextColor(ColorResolver.getColor(context, R.color.titleEditText));

        clearButtonHint = new TextView(context);
        clearButtonHint.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        clearButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clear_button, null);
        // Construction throws if the clear_button drawable cannot be loaded.
        Objects.requireNonNull(clearButtonDrawable);

        // The button is set here whatever the initial text is, and the watcher only adjusts it
        // after the first text change.
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                clearButtonDrawable, null);

        // Only afterTextChanged does any work. It runs after every edit, including the setText("")
        // from the clear button, which then hides the button.
        addTextChangedListener(new TextWatcher() {
            //사후
            @Override
            public void afterTextChanged(Editable s) {
                Boolean lengthZero = s != null ? Boolean.valueOf(s.length() == 0) : null;
                 // A null Editable makes requireNonNull throw here.
                 Objects.requireNonNull(lengthZero);
                if (lengthZero) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            null, null);


                } else {
                    // The drawable is fetched again on every non-empty change, such as each typed
                    // character.
                    clearButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clear_button, null);
                    Objects.requireNonNull(clearButtonDrawable);
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            clearButtonDrawable, null);


                }

            }
            //변경전
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            //변경중
            @Override
            public void onTextChanged(CharSequence s, int start,
               int before, int count) {

            }
        });

        //클리어 버튼 클릭 시 텍스트 삭제
        this.setOnTouchListener(((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {

                // Compares the view-relative X against the view's width minus the end compound
                // padding, so the hit area covers the clear button wherever the view is placed.
                // Any ACTION_UP in that band clears the text, even when the button is hidden.
                if (event.getX() >= (getWidth() - getCompoundPaddingRight())) {
                    //클리어버튼
                    setText("");
                    // Consuming the event keeps the EditText from handling this lift, for example
                    // by moving the cursor.
                    return true;
                }
                // Returning false for lifts outside the band, and for every other action, lets the
                // EditText handle them. This includes the ACTION_DOWN that comes before a clear.
                return false;
            }
            return false;
        }));


    }


}
