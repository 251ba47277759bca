// Stand-in for com.tomergoldst.tooltips.ToolTip (tooltips 1.0.6 is built on the old support
// library): the text, its anchor, the root it is shown in, and how it looks.
package com.tomergoldst.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ToolTip {
    public static final int POSITION_ABOVE = 0;
    public static final int POSITION_BELOW = 1;

    final Context context;
    final View anchorView;
    final ViewGroup rootView;
    final String message;
    final int position;
    int backgroundColor;
    int align;
    int gravity;
    int offsetX;
    int offsetY;
    int textAppearanceStyle;

    ToolTip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        rootView = builder.rootView;
        message = builder.message;
        position = builder.position;
        backgroundColor = builder.backgroundColor;
        align = builder.align;
        gravity = builder.gravity;
        offsetX = builder.offsetX;
        offsetY = builder.offsetY;
        textAppearanceStyle = builder.textAppearanceStyle;
    }

    public View getAnchorView() {
        return anchorView;
    }

    public static class Builder {
        private final Context context;
        private final View anchorView;
        private final ViewGroup rootView;
        private final String message;
        private final int position;
        /**
         * Starts at 0, a transparent color, where the library's Builder starts from its own
         * default background color.
         */
        private int backgroundColor;
        private int align;
        private int gravity;
        private int offsetX;
        private int offsetY;
        /**
         * 0 means no style here; the library's Builder starts from its own default text style.
         */
        private int textAppearanceStyle;

        public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
            this.context = context;
            this.anchorView = anchorView;
            this.rootView = rootView;
            this.message = message;
            this.position = position;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setAlign(int align) {
            this.align = align;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setOffsetX(int offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder setTextAppearance(int textAppearanceStyle) {
            this.textAppearanceStyle = textAppearanceStyle;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
