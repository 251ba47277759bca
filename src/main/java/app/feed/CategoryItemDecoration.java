/*
 * Adds right spacing between the items of a horizontal list, so every item except the last gets
 * the gap after it.
 */
package app.feed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class CategoryItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public CategoryItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * With no adapter this returns 0. Otherwise it returns the item count minus one, for example 4
     * for five items.
     */
    private final int getLastItemIndex(RecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        return (adapter != null ? adapter.getItemCount() : 1) - 1;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
        // Position 0 is checked first, so a single-item list still gives its only item the right
        // gap. With five items, positions 0 to 3 get the gap and position 4 gets none.
        if (childAdapterPosition == 0) {
            rect.right = this.spacing;
        } else if (childAdapterPosition != getLastItemIndex(recyclerView)) {
            rect.right = this.spacing;
        }
    }
}
