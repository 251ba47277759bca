/*
 * A SwipeRefreshLayout that stops claiming a touch stream once the finger has moved sideways
 * farther than the system touch slop from where it went down, so sideways-scrolling children keep
 * that gesture. The down position is recorded when the gesture starts and compared on each move.
 * Every other event is left to the parent class to decide.
 */
package com.dormetro.android.ui.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PlaceSwipeRefreshLayout extends SwipeRefreshLayout {
    public PlaceSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        viewCache = new LinkedHashMap<>();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private float downX;
    /**
     * Minimum sideways travel in pixels, taken from the scaled touch slop of the context's
     * ViewConfiguration.
     */
    private int touchSlop;
    public Map viewCache;

    public boolean onInterceptTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        int action = event.getAction();
        // Action 0 is the down event that starts a gesture and 2 is a move; these are the only two
        // cases handled here.
        if (action != 0) {
            // a horizontal drag beyond the touch slop is left to the child views
            if (action == 2) {
                float curX = event.getX();
                float deltaX = Math.abs(curX - downX);
                // Example: with a slop of 16, a down at x=100 and a move to x=120 give a delta of
                // 20, so the event is not intercepted.
                if (deltaX > touchSlop) {
                    return false;
                }
            }
        } else {
            MotionEvent motionEvent = MotionEvent.obtain(event);
            downX = motionEvent.getX();
        }
        return super.onInterceptTouchEvent(event);
    }

}
