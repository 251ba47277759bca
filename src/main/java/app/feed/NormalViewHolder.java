/*
 * A category row with a name and a new marker. Child views are looked up through a per-holder id
 * cache. FeedAdapter2 binds it with the adapter's badge flag.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.view.ContainerViewHolder;

import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

final class NormalViewHolder extends ContainerViewHolder {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public NormalViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_normal, parent, false));
    }

    /**
     * Looks up a child view by id and caches it. A view that is not found is searched for again on
     * the next call, and null is returned when there is no container.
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

    /**
     * The new marker follows isNew on every bind, so a recycled row never keeps the previous row's
     * marker.
     */
    public final void bind(FeedCategory feedCategory, boolean hideNewBadge) {
        TextView textView = (TextView) getCachedView(R.id.tvName);
        textView.setText(feedCategory.getName());
        ImageView imageView = (ImageView) getCachedView(R.id.ivNew);
        imageView.setVisibility(feedCategory.isNew() ? View.VISIBLE : View.GONE);
        // When the flag is true, ivNewBadge is set to GONE. When it is false, the badge's
        // visibility is left unchanged.
        if (hideNewBadge) {
            ImageView badgeView = (ImageView) getCachedView(R.id.ivNewBadge);
            badgeView.setVisibility(View.GONE);
        }
    }
}
