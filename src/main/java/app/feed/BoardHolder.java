/*
 * Inflates the board item layout and keeps the parent group so that its context can load
 * drawables. createSpannedText builds title text that starts with an inline icon. The icon is
 * drawn by a span over the leading padding rather than by a separate view.
 */
package app.feed;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormetro.android.view.ContainerViewHolder;

import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.IntRange;

public final class BoardHolder extends ContainerViewHolder {

    public Map viewCache;
    /**
     * The parent is kept only as a source of a Context for resources.
     */
    private final ViewGroup parent;

    public BoardHolder(ViewGroup parent) {
        super(inflateView(parent));
        viewCache = new LinkedHashMap<>();
        this.parent = parent;
    }

    private static View inflateView(ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_board, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "from(parent.context).inf\u2026tem_board, parent, false)");
        return inflate;
    }

    public final Spannable createSpannedText(String str) {
        Intrinsics.checkNotNullParameter(str, "s");
        // The three leading spaces reserve room for the icon, and the span below replaces the
        // first of them.
        Spannable spannable = SpannableString.valueOf("   " + str);
        Intrinsics.checkExpressionValueIsNotNull(spannable, "SpannableString.valueOf(this)");
        // The span runs from getFirst 0 to getLast 1. Because setSpan's end is exclusive, only
        // character 0 is covered.
        IntRange range = new IntRange(0, 1);
        // In DynamicDrawableSpan, 2 is ALIGN_CENTER, which centres the icon vertically on the text
        // line.
        spannable.setSpan(new DynamicDrawableSpan(2) {
            @Override // android.text.style.DynamicDrawableSpan
            public Drawable getDrawable() {
                Drawable drawable = BoardHolder.this.getParent().getContext().getDrawable(R.drawable.board_title_icon);
                if (drawable != null) {
                    // The span sizes itself from the drawable's bounds, which would be empty
                    // without this call. The bounds use the intrinsic size, so the icon draws at
                    // its natural dimensions.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                return drawable;
            }
        }, range.getFirst(), range.getLast(), 17);
        return spannable;
    }

    public final ViewGroup getParent() {
        return this.parent;
    }
}
