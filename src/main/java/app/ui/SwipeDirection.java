/*
 * Names the four swipe directions plus NOT_DETECTED, and maps an angle in degrees to one of them
 * through the companion's fromAngle.
 */
package app.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum SwipeDirection {
    NOT_DETECTED,
    UP,
    DOWN,
    LEFT,
    RIGHT;
    
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        // Angle in degrees, counter-clockwise from the positive x axis.
        public final SwipeDirection fromAngle(double angle) {
            // Ranges share their boundaries and the first match wins, so 45 gives RIGHT, 135 gives
            // UP, 225 gives LEFT and 315 gives DOWN.
            if (0.0d <= angle && angle <= 45.0d) {
                return SwipeDirection.RIGHT;
            }
            if (45.0d <= angle && angle <= 135.0d) {
                return SwipeDirection.UP;
            }
            if (135.0d <= angle && angle <= 225.0d) {
                return SwipeDirection.LEFT;
            }
            if (225.0d <= angle && angle <= 315.0d) {
                return SwipeDirection.DOWN;
            }
            // Negative, above-360 or NaN angles fail every test and give NOT_DETECTED.
            if (!(315.0d <= angle) || !(angle <= 360.0d)) {
                return SwipeDirection.NOT_DETECTED;
            }
            return SwipeDirection.RIGHT;
        }
    }
}
