/*
 * Gives every item in a RecyclerView a fixed bottom gap of space pixels.
 */
package app.feed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

    /**
     * The value is used as pixels in the offset rect.
     */
    private final int space;

    public BottomSpaceDecoration(int space) {
        this.space = space;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(rect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        // Only the bottom edge is set, so items get no extra top or side offset.
        rect.bottom = this.space;
    }
}
