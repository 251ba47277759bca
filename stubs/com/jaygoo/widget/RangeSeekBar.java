// Stand-in for Jay-Goo's RangeSeekBar (com.jaygoo.widget, not served): a seek bar with one thumb
// (mode single) or two (mode range) over [min, max], optionally snapping to steps. It reads the
// layout attributes rsb_mode (1 single, 2 range), rsb_min, rsb_max and rsb_steps by name, draws a
// line, the selected part and the thumbs, and tells its listener on every change.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean single;
    private float min = 0, max = 100;
    private int steps;
    private float left, right = 100;
    private int lineColor = Color.LTGRAY, progressColor = Color.DKGRAY;
    private boolean draggingLeft;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads raw attribute strings, so a resource reference such as @dimen makes parseFloat
        // throw, where the library reads these through its styleable, which resolves references;
        // other attributes the library offers, such as rsb_progress_color, are ignored here.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            if ("rsb_mode".equals(name)) {
                single = "1".equals(value) || "single".equals(value);
            } else if ("rsb_min".equals(name)) {
                min = Float.parseFloat(value);
            } else if ("rsb_max".equals(name)) {
                max = Float.parseFloat(value);
            } else if ("rsb_steps".equals(name)) {
                steps = (int) Float.parseFloat(value);
            }
        }
        left = min;
        right = max;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** Single mode: the thumb's value. */
    public void setValue(float value) {
        setValue(value, max);
    }

    public void setValue(float leftValue, float rightValue) {
        update(leftValue, rightValue, false);
    }

    public void setProgressColor(int progressDefaultColor, int progressColor) {
        this.lineColor = progressDefaultColor;
        this.progressColor = progressColor;
        invalidate();
    }

    private void update(float leftValue, float rightValue, boolean fromUser) {
        left = Math.max(min, Math.min(leftValue, max));
        right = single ? max : Math.max(left, Math.min(rightValue, max));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, left, right, fromUser);
        }
    }

    private float valueAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius();
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - getPaddingLeft() - thumbRadius()) / width));
        if (steps > 0) {
            fraction = Math.round(fraction * steps) / (float) steps;
        }
        return min + fraction * (max - min);
    }

    private float xOf(float value) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius();
        return getPaddingLeft() + thumbRadius() + (max == min ? 0 : (value - min) / (max - min) * width);
    }

    private float thumbRadius() {
        // Fixed at 10dp, where the library sizes thumbs from its rsb_thumb_width and
        // rsb_thumb_height attributes.
        return getResources().getDisplayMetrics().density * 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = single || Math.abs(event.getX() - xOf(left)) <= Math.abs(event.getX() - xOf(right));
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggingLeft);
                }
                // fall through: the thumb moves to where the finger is
            case MotionEvent.ACTION_MOVE:
                update(draggingLeft ? Math.min(value, right) : left, draggingLeft ? right : Math.max(value, left), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, draggingLeft);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float start = single ? xOf(min) : xOf(left);
        float end = single ? xOf(left) : xOf(right);
        paint.setStrokeWidth(thumbRadius() / 3);
        paint.setColor(lineColor);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        paint.setColor(progressColor);
        canvas.drawLine(start, y, end, y, paint);
        canvas.drawCircle(xOf(left), y, thumbRadius(), paint);
        if (!single) {
            canvas.drawCircle(xOf(right), y, thumbRadius(), paint);
        }
    }
}
