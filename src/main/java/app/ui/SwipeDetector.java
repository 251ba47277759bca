/*
 * Turns a stream of touch events into at most one swipe direction per gesture. onTouchEvent
 * records the down point. On the first move whose distance from that point exceeds the system
 * touch slop, it converts the start-to-current vector into an angle, then a SwipeDirection, and
 * passes it to the listener. Lifting or cancelling without such a move reports NOT_DETECTED
 * instead.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import kotlin.jvm.functions.Function1;

public final class SwipeDetector {
    private final Function1 listener;
    private float startX;
    private float startY;
    /**
     * True once a direction has been reported for the current gesture; it blocks further reports
     * until up or cancel resets it.
     */
    private boolean swiping;
    private final int touchSlop;

    public SwipeDetector(Context context, Function1 onDirectionDetected) {
        this.listener = onDirectionDetected;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // Angle of the movement in degrees, normalised to [0, 360).
    private final double angleBetween(float fromX, float fromY, float toX, float toY) {
        double halfTurn = 180;
        // The y difference is taken from minus to because screen y grows downward. For a straight
        // upward drag, fromY minus toY is positive and dx is zero, so atan2 gives pi/2; (pi/2 plus
        // pi) times 180 over pi is 270, plus 180 is 450, and mod 360 gives 90.
        return (((Math.atan2((double) (fromY - toY), (double) (toX - fromX)) + 3.141592653589793d) * halfTurn) / 3.141592653589793d + halfTurn) % 360;
    }

    private final SwipeDirection directionFrom(float fromX, float fromY, float toX, float toY) {
        return SwipeDirection.companion.fromAngle(angleBetween(fromX, fromY, toX, toY));
    }

    private final float distanceFromStart(MotionEvent motionEvent) {
        float x = motionEvent.getX(0);
        float originX = this.startX;
        float y = motionEvent.getY(0);
        float originY = this.startY;
        return (float) Math.sqrt((double) (((x - originX) * (x - originX)) + ((y - originY) * (y - originY))));
    }

    public final void onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == 0) {
            this.startX = motionEvent.getX();
            this.startY = motionEvent.getY();
        } else if (action == 1 || action == 3) {
            if (!this.swiping) {
                this.listener.invoke(SwipeDirection.NOT_DETECTED);
            }
            this.startX = 0.0f;
            this.startY = 0.0f;
            this.swiping = false;
        } else if (action == 2) {
            if (!this.swiping && ((float) this.touchSlop) < distanceFromStart(motionEvent)) {
                this.swiping = true;
                this.listener.invoke(directionFrom(this.startX, this.startY, motionEvent.getX(), motionEvent.getY()));
            }
        }
    }
}
