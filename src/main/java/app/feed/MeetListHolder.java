/*
 * Inflates an item that hosts a horizontal RecyclerView of meets. The constructor builds a
 * MeetAdapter from the two click callbacks, plus a layout manager and spacing for later use.
 * setupRecycler attaches these to the inner list. After that, submitMeets passes each new list
 * straight to the adapter.
 */
package app.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.view.ContainerViewHolder;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

final class MeetListHolder extends ContainerViewHolder {

    public Map viewCache;
    /**
     * A single adapter lives for the whole life of the holder, so data replaced through
     * submitMeets reuses it.
     */
    private MeetAdapter adapter;
    private final LinearLayoutManager layoutManager;
    /**
     * The spacing is in pixels, read from the meetItemSpacing dimension and handed to the item
     * decoration in setupRecycler.
     */
    private final int itemSpacing;

    public MeetListHolder(ViewGroup parent, Function0 addItemClick, Function1 itemClick) {
        super(inflateView(parent));
        Intrinsics.checkNotNullParameter(addItemClick, "addItemClick");
        Intrinsics.checkNotNullParameter(itemClick, "itemClick");
        viewCache = new LinkedHashMap<>();
        Context context = parent.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "parent.context");
        // The callbacks go to the adapter untouched, and clicks on inner items reach them through
        // it.
        this.adapter = new MeetAdapter(context, addItemClick, itemClick);
        // Orientation 0 is HORIZONTAL, and reverseLayout is false, so meets run left to right.
        this.layoutManager = new LinearLayoutManager(parent.getContext(), 0, false);
        this.itemSpacing = parent.getContext().getResources().getDimensionPixelSize(R.dimen.meetItemSpacing);
    }

    private static View inflateView(ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_meet_list, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "from(parent.context).inf\u2026meet_list, parent, false)");
        return inflate;
    }

    // Looks a child view up once and keeps it for later calls.
    public View findCachedView(int id) {
        Map cache = this.viewCache;
        View view = (View) cache.get(id);
        if (view == null) {
            View containerView = getContainerView();
            if (containerView != null) {
                view = containerView.findViewById(id);
                if (view != null) {
                    cache.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    /**
     * The holder keeps no copy of the list. The adapter owns what is shown.
     */
    public final void submitMeets(List meetList) {
        Intrinsics.checkNotNullParameter(meetList, "meetList");
        adapter.setMeets(meetList);
    }

    public final void setupRecycler() {
        // The recycler comes from the cached lookup, so later calls reuse the same view.
        RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.meetRecyclerView);
        recyclerView.setAdapter(adapter);
        // This tells the list that its own size does not change when its items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            // A zero change duration makes item updates from setMeets swap in at once, with no
            // cross-fade.
            itemAnimator.setChangeDuration(0L);
        }
        // Each call adds one more decoration, so the spacing holds only if setup runs once per
        // view.
        recyclerView.addItemDecoration(new CategoryItemDecoration(itemSpacing));
    }

}
