// Stand-in for com.tomergoldst.tooltips.ToolTipsManager (tooltips 1.0.6 is built on the old support
// library): shows a tip's text in its root view next to its anchor (above or below, shifted by the
// offsets) and dismisses it by anchor or by a tap on the tip.
package com.tomergoldst.tooltips;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ToolTipsManager {
    private final Map<View, TextView> tips = new HashMap<>();

    public View show(ToolTip toolTip) {
        findAndDismiss(toolTip.anchorView);
        TextView tipView = new TextView(toolTip.context);
        tipView.setText(toolTip.message);
        if (toolTip.textAppearanceStyle != 0) {
            tipView.setTextAppearance(toolTip.textAppearanceStyle);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.backgroundColor);
        background.setCornerRadius(12f);
        tipView.setBackground(background);
        int padding = (int) (8 * toolTip.context.getResources().getDisplayMetrics().density);
        tipView.setPadding(padding, padding, padding, padding);
        tipView.setOnClickListener(v -> findAndDismiss(toolTip.anchorView));
        toolTip.rootView.addView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tips.put(toolTip.anchorView, tipView);
        tipView.post(() -> place(toolTip, tipView));
        return tipView;
    }

    private void place(ToolTip toolTip, TextView tipView) {
        int[] anchor = new int[2];
        int[] root = new int[2];
        toolTip.anchorView.getLocationInWindow(anchor);
        toolTip.rootView.getLocationInWindow(root);
        // The tip's right edge meets the anchor's right edge whatever alignment was asked, and
        // every position but above lands below; the library centres tips by default and can place
        // them left or right of the anchor.
        float x = anchor[0] - root[0] + toolTip.anchorView.getWidth() - tipView.getWidth() + toolTip.offsetX;
        float y = toolTip.position == ToolTip.POSITION_ABOVE
                ? anchor[1] - root[1] - tipView.getHeight()
                : anchor[1] - root[1] + toolTip.anchorView.getHeight();
        tipView.setX(Math.max(0, x));
        tipView.setY(y + toolTip.offsetY);
    }

    public boolean findAndDismiss(View anchorView) {
        TextView tipView = tips.remove(anchorView);
        if (tipView == null) {
            return false;
        }
        ((ViewGroup) tipView.getParent()).removeView(tipView);
        return true;
    }
}
