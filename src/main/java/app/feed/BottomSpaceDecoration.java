package app.feed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import o7.Intrinsics;

public final class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public BottomSpaceDecoration(int space) {
        this.space = space;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        Intrinsics.f(rect, "outRect");
        Intrinsics.f(view, "view");
        Intrinsics.f(recyclerView, "parent");
        Intrinsics.f(state, "state");
        // Only the bottom edge is set, so every item, the last one included, gets the same gap
        // below it and no other offset.
        rect.bottom = this.space;
    }
}
