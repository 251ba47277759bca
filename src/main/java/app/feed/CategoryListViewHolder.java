/*
 * A list row that holds a horizontal category bar. setupRecyclerView builds a CategoryBarAdapter,
 * then connects it, a horizontal layout manager, a spacing decoration and a zero change duration
 * to the inner RecyclerView. setCategories forwards lists to that adapter, so setupRecyclerView
 * must run before it. getCachedView looks up child views by id and remembers the ones it finds.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.view.ContainerViewHolder;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class CategoryListViewHolder extends ContainerViewHolder {
    /**
     * Created only in setupRecyclerView and null before that, so setCategories fails if it is
     * called first.
     */
    private CategoryBarAdapter adapter;
    private final Function1<? super FeedCategory, Unit> itemClickListener;
    private final LinearLayoutManager layoutManager;
    private final int itemSpacing;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public CategoryListViewHolder(ViewGroup parent, Function1<? super FeedCategory, Unit> itemClick) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_list, parent, false));
        this.itemClickListener = itemClick;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false);
        this.layoutManager = linearLayoutManager;
        // The item spacing is read once here in pixels and passed to CategoryItemDecoration.
        this.itemSpacing = parent.getContext().getResources().getDimensionPixelSize(R.dimen.category_item_space);
    }

    /**
     * Returns the cached view for this id. On a miss it searches the container view and caches
     * only a non-null result. It returns null when there is no container or no view with this id,
     * and it will look again on the next call.
     */
    public View getCachedView(int i) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(i));
        if (view == null) {
            View containerView = getContainerView();
            view = null;
            if (containerView != null) {
                View foundView = containerView.findViewById(i);
                if (foundView != null) {
                    map.put(Integer.valueOf(i), foundView);
                    view = foundView;
                } else {
                    view = null;
                }
            }
        }
        return view;
    }

    public final void setCategories(List<? extends FeedCategory> list) {
        CategoryBarAdapter categoryBarAdapter = this.adapter;
        categoryBarAdapter.setCategories(list);
    }

    /**
     * Calling this twice adds a second CategoryItemDecoration to the same RecyclerView, doubling
     * the gap, and replaces the adapter.
     */
    public final void setupRecyclerView() {
        this.adapter = new CategoryBarAdapter(this.itemClickListener);
        RecyclerView recyclerView = (RecyclerView) getCachedView(R.id.rvCategory);
        CategoryBarAdapter categoryBarAdapter = this.adapter;
        recyclerView.setAdapter(categoryBarAdapter);
        ((RecyclerView) getCachedView(R.id.rvCategory)).setHasFixedSize(true);
        ((RecyclerView) getCachedView(R.id.rvCategory)).setLayoutManager(this.layoutManager);
        RecyclerView.ItemAnimator itemAnimator = ((RecyclerView) getCachedView(R.id.rvCategory)).getItemAnimator();
        if (itemAnimator != null) {
            // Setting the change animation to zero means the full-list refresh from
            // notifyDataSetChanged redraws without a crossfade.
            itemAnimator.setChangeDuration(0L);
        }
        ((RecyclerView) getCachedView(R.id.rvCategory)).addItemDecoration(new CategoryItemDecoration(this.itemSpacing));
    }
}
