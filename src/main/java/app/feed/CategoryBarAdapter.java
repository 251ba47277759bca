/*
 * Shows a horizontal bar of feed categories and reports taps on them. The adapter holds the
 * current category list, and the view holder lays out one item. Its bind method looks at the
 * category code: the codes "ALL", "HOT" and "MEET" each get their own layout, and any other code
 * gets a plain title. Visibility is toggled through showView and hideView. Hiding the icon with
 * hideView also shows the margin placeholder, so the order of these calls decides the final
 * layout. A tap passes the category at the tapped position to the click callback.
 */
package app.feed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.data.FeedCategory;

import app.ui.ColorResolver;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CategoryBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stays null until setCategories is called, and while it is null getItemCount returns 0. The
     * list is kept as passed in, not copied.
     */
    private List<? extends FeedCategory> categories;
    /**
     * Receives the FeedCategory of the tapped row. The listener is fixed at construction.
     */
    private final Function1<? super FeedCategory, Unit> itemClickListener;

    /**
     * Finds its child views once in the constructor and resolves the three tint colors per holder,
     * so a bind never does a view lookup.
     */
    public static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView allIcon;
        private final ImageView icon;
        private final View iconMarginSpace;
        private final ImageView newIcon;
        private final View newMarginSpace;
        private final TextView titleView;
        private final int defaultColor;
        private final int hotNewColor;
        private final int meetNewColor;

        public CategoryViewHolder(View view) {
            super(view);
            View allIconView = view.findViewById(R.id.ivAll);
            this.allIcon = (ImageView) allIconView;
            View iconView = view.findViewById(R.id.ivIcon);
            this.icon = (ImageView) iconView;
            View iconMarginView = view.findViewById(R.id.iconInsteadMargin);
            this.iconMarginSpace = iconMarginView;
            View titleTextView = view.findViewById(R.id.tvTitle);
            this.titleView = (TextView) titleTextView;
            View newMarginView = view.findViewById(R.id.isNewInsteadMargin);
            this.newMarginSpace = newMarginView;
            View newIconView = view.findViewById(R.id.ivNew);
            this.newIcon = (ImageView) newIconView;
            Context context = view.getContext();
            this.defaultColor = ColorResolver.resolveColor(context, R.color.category_icon_default);
            this.hotNewColor = ColorResolver.resolveColor(context, R.color.category_hot_new);
            this.meetNewColor = ColorResolver.resolveColor(context, R.color.category_meet_new);
        }

        /**
         * The order matters. If the icon was visible, hideView(icon) runs after the margin space
         * was hidden and shows the margin space again.
         */
        private final void bindAllState() {
            showView(this.allIcon);
            hideView(this.iconMarginSpace);
            hideView(this.newMarginSpace);
            hideView(this.icon);
            hideView(this.titleView);
            hideView(this.newIcon);
        }

        /**
         * The hot drawable is tinted with hotNewColor when the category is new, otherwise with
         * defaultColor. The new badge is hidden and its margin placeholder is shown.
         */
        private final void bindHotState(FeedCategory feedCategory) {
            hideView(this.allIcon);
            hideView(this.iconMarginSpace);
            this.icon.setBackgroundResource(R.drawable.ic_category_hot_online);
            this.icon.setBackgroundTintList(ColorStateList.valueOf(feedCategory.isNew() ?
                    hotNewColor : defaultColor));
            this.titleView.setText(feedCategory.getName());
            this.titleView.setVisibility(View.VISIBLE);
            showView(this.icon);
            setNewVisible(false);
        }

        /**
         * Works like the hot state but uses the meet drawable, with meetNewColor as the tint for
         * new categories.
         */
        private final void bindMeetState(FeedCategory feedCategory) {
            hideView(this.allIcon);
            hideView(this.iconMarginSpace);
            this.icon.setBackgroundResource(R.drawable.icon_category_meet_);
            this.icon.setBackgroundTintList(ColorStateList.valueOf(feedCategory.isNew() ?
                    meetNewColor : defaultColor));
            this.titleView.setText(feedCategory.getName());
            this.titleView.setVisibility(View.VISIBLE);
            showView(this.icon);
            setNewVisible(false);
        }

        /**
         * Text only. The icon margin space keeps the title inset where an icon would be, and the
         * new badge follows isNew.
         */
        private final void bindNormalState(FeedCategory feedCategory) {
            this.titleView.setText(feedCategory.getName());
            showView(this.titleView);
            showView(this.iconMarginSpace);
            hideView(this.allIcon);
            hideView(this.icon);
            setNewVisible(feedCategory.isNew());
        }

        /**
         * Changes only views that are VISIBLE, so an INVISIBLE view is left as it is. Hiding the
         * icon also puts the icon margin space back.
         */
        private final void hideView(View view) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
                // The margin placeholder takes the icon's place once the icon is hidden.
                if (view.equals(this.icon)) {
                    this.iconMarginSpace.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Shows exactly one of the new badge and its margin placeholder, so the space after the
         * title keeps its width either way.
         */
        private final void setNewVisible(boolean visible) {
            if (visible) {
                showView(this.newIcon);
                hideView(this.newMarginSpace);
                return;
            }
            hideView(this.newIcon);
            showView(this.newMarginSpace);
        }

        /**
         * Skips the call when the view is already visible, so setVisibility does no extra work.
         */
        private final void showView(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A code that matches none of the three branches, for example "FREE", falls through to
         * bindNormalState.
         */
        public final void bind(FeedCategory feedCategory) {
            String code = feedCategory.getCode();
            int hashCode = code.hashCode();
            // The hash comparison is only a quick filter. The equals call that follows decides the
            // match, so two strings that share a hash cannot pick the wrong layout.
            if (hashCode != 64897) {
                if (hashCode != 71725) {
                    if (hashCode == 2362439 && code.equals("MEET")) {
                        bindMeetState(feedCategory);
                        return;
                    }
                } else if (code.equals("HOT")) {
                    bindHotState(feedCategory);
                    return;
                }
            } else if (code.equals("ALL")) {
                bindAllState();
                return;
            }
            bindNormalState(feedCategory);
        }
    }

    public CategoryBarAdapter(Function1<? super FeedCategory, Unit> itemClick) {
        this.itemClickListener = itemClick;
    }

    /**
     * Reads categories when the tap happens, using the position captured at bind time. If the list
     * is replaced before the rows are rebound, the index points into the new list.
     */
    private static final void handleItemClick(CategoryBarAdapter categoryBarAdapter, int i, View view) {
        categoryBarAdapter.itemClickListener.invoke((FeedCategory) categoryBarAdapter.categories.get(i));
    }

    /**
     * Does nothing while categories is null. Otherwise it binds the item and replaces the click
     * listener each time, so a recycled view never keeps an old position.
     */
    public void bindViewHolder(CategoryViewHolder categoryViewHolder, int i) {
        if (this.categories != null) {
            categoryViewHolder.bind((FeedCategory) this.categories.get(i));
            categoryViewHolder.itemView.setOnClickListener(view -> handleItemClick(this, i, view));
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_bar, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Replaces the whole list and redraws every row, because notifyDataSetChanged carries no
     * per-item diff.
     */
    public final void setCategories(List<? extends FeedCategory> list) {
        List<? extends FeedCategory> newCategories = list;
        this.categories = newCategories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        List<? extends FeedCategory> list = this.categories;
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindViewHolder((CategoryViewHolder) holder, i);
    }
}
