/*
 * Lets a caller intercept taps on URL spans in a TextView before standard link handling runs. When
 * the finger lifts, the touch point is mapped to a text offset and the first URLSpan there is
 * offered to the listener. If there is no span or the listener returns false, handling falls back
 * to LinkMovementMethod.
 */
package com.dormetro.android.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkClickMovementMethod extends LinkMovementMethod {

    public interface UrlClickListener {
        boolean onUrlClick(String url);
    }

    private final UrlClickListener listener;

    public LinkClickMovementMethod(UrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Padding is removed and scroll is added, so a tap at x 50 with 10 px of left padding
            // and 20 px of scroll lands at layout x 60.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] urlSpans = buffer.getSpans(off, off, URLSpan.class);
            if (urlSpans.length != 0) {
                String url = urlSpans[0].getURL();
                if (listener.onUrlClick(url)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
