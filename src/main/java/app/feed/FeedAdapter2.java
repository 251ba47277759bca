/*
 * Builds a sectioned list of categories made of header rows and category rows. setCategories sorts
 * the input into notice, anonymous and meet groups, then flattens them into one items list. In
 * that list a String is a header and a FeedCategory is a row. The view type, the view holder and
 * the click handling all depend on that instanceof check. Taps on category rows go to the click
 * callback, and taps on header rows do nothing.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.data.FeedCategory;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FeedAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;
    /**
     * These three group lists are created empty in the constructor and filled by groupCategories.
     */
    private List<FeedCategory> anonymousCategories;
    private final boolean showNewBadge;
    private final Function1<? super FeedCategory, Unit> itemClickListener;
    /**
     * Stays null until setCategories runs, and while it is null getItemCount returns 0. It holds a
     * mix of String headers and FeedCategory rows.
     */
    private List<Object> items;
    private List<FeedCategory> meetCategories;
    private List<FeedCategory> noticeCategories;

    public FeedAdapter2(boolean showNewBadge, Function1<? super FeedCategory, Unit> itemClick) {
        this.showNewBadge = showNewBadge;
        this.itemClickListener = itemClick;
        this.noticeCategories = new ArrayList<>();
        this.anonymousCategories = new ArrayList<>();
        this.meetCategories = new ArrayList<>();
    }

    /**
     * The checks run in order and the first match wins. A category that is both a notice and a
     * meet category goes to the notice group, and nickname categories share the meet group. The
     * "all" category is dropped.
     */
    private final void groupCategories(List<FeedCategory> list) {
        for (FeedCategory feedCategory : list) {
            if (!feedCategory.isAllCategory()) {
                if (feedCategory.isNoticeCategory() || feedCategory.isHotCategory()) {
                    this.noticeCategories.add(feedCategory);
                } else if (feedCategory.isMeetCategory()) {
                    this.meetCategories.add(feedCategory);
                } else if (feedCategory.isNickname()) {
                    this.meetCategories.add(feedCategory);
                } else {
                    this.anonymousCategories.add(feedCategory);
                }
            }
        }
        // The notice group comes first with no header. Each of the other two groups gets a label
        // string only when it is non-empty.
        List<Object> newItems = new ArrayList<>();
        for (FeedCategory category : this.noticeCategories) {
            newItems.add(category);
        }
        if (!this.anonymousCategories.isEmpty()) {
            newItems.add("익명 게시판");
        }
        for (FeedCategory category : this.anonymousCategories) {
            newItems.add(category);
        }
        if (!this.meetCategories.isEmpty()) {
            newItems.add("닉네임 게시판");
        }
        for (FeedCategory category : this.meetCategories) {
            newItems.add(category);
        }
        // The last entry is a String, so it is shown as a header row with an empty title.
        newItems.add("");
        this.items = newItems;
    }

    /**
     * Uses the list captured at bind time, so a tap reaches the category that was shown even if
     * items has been replaced since.
     */
    private static final void handleItemClick(List<? extends Object> list, int i, FeedAdapter2 feedAdapter, View view) {
        if (list.get(i) instanceof FeedCategory) {
            feedAdapter.itemClickListener.invoke((FeedCategory) list.get(i));
        }
    }

    public final void setCategories(List<FeedCategory> list) {
        groupCategories(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List<Object> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int i) {
        List<Object> list = this.items;
        if (list != null) {
            // Any non-FeedCategory entry is treated as TYPE_HEADER, and this includes the trailing
            // string.
            return list.get(i) instanceof FeedCategory ? TYPE_NORMAL : TYPE_HEADER;
        }
        return super.getItemViewType(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        List<Object> list = this.items;
        if (list != null) {
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).setTitle(list.get(i).toString());
            } else if (holder instanceof NormalViewHolder) {
                ((NormalViewHolder) holder).bind((FeedCategory) list.get(i), this.showNewBadge);
            }
            // Header rows get a listener as well, but handleItemClick ignores entries that are not
            // categories.
            holder.itemView.setOnClickListener(view -> handleItemClick(list, i, this, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every view type other than TYPE_HEADER creates a NormalViewHolder.
        return i == TYPE_HEADER ? new HeaderViewHolder(parent) : new NormalViewHolder(parent);
    }
}
