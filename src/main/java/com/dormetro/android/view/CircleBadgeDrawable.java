/*
 * Draws a small filled circle in the badge color near the top-right of its bounds, but only while
 * setBadgeVisible(true) is in effect. The radius and paint are fixed at construction, and toggling
 * visibility requests a redraw through invalidateSelf.
 */
package com.dormetro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.dormetro.android.R;

public class CircleBadgeDrawable extends Drawable {

    private String text = "";
    private Paint paint;
    private boolean badgeVisible = false;
    private float radius; // 원의 반지름

    public CircleBadgeDrawable(Context context) {

        // The 2 dp radius is scaled by the display density, so it is 4 px at density 2.0.
        radius = dpToPx(context, 2); // dp 단위를 픽셀로 변환

       paint = new Paint();
       paint.setColor(context.getColor(R.color.badge));
       paint.setAntiAlias(true);
    }

    private float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setBadgeVisible(boolean visible) {
        this.badgeVisible = visible;
        invalidateSelf(); // Drawable 다시 그리기 요청
    }


    @Override
    public void draw(Canvas canvas) {

        if (!badgeVisible) return; // 뱃지가 보이지 않을경우 return

        Rect bounds = getBounds();
        float centerY = radius;
        // This is measured from the bounds width, not from bounds.right. With a width of 100 px
        // and a radius of 4 px, centerX is 100 - 4 - 1 + 10 = 105 and the drawn centerY is 4 - 5 =
        // -1, so the circle extends past the right and top edges.
        float centerX = bounds.right - bounds.left - radius - 1 + 10; // 오른쪽 상단에 위치

        // 원 그리기
        canvas.drawCircle(centerX, centerY- 5, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
