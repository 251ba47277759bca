/*
 * Adapts GestureDetector tap callbacks to optional function listeners, one for confirmed single
 * taps and one for double taps.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.jvm.functions.Function1;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final Function1 doubleTapListener;
    private final Function1 singleTapListener;

    public TapGestureListener(Function1 singleTap, Function1 doubleTap) {
        this.singleTapListener = singleTap;
        this.doubleTapListener = doubleTap;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Function1 listener = this.doubleTapListener;
        if (listener != null) {
            // The listener's result, which must be a Boolean, tells the detector whether the event
            // was consumed; a missing listener reports false.
            return ((Boolean) listener.invoke(motionEvent)).booleanValue();
        }
        return false;
    }

    /**
     * The detector calls this only after ruling out a double tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Function1 listener = this.singleTapListener;
        if (listener != null) {
            return ((Boolean) listener.invoke(motionEvent)).booleanValue();
        }
        return false;
    }
}
