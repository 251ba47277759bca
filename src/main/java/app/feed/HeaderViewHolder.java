/*
 * A section header row that shows one text title. FeedAdapter2 calls setTitle with the label
 * string stored at that position.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormetro.android.view.ContainerViewHolder;

import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

final class HeaderViewHolder extends ContainerViewHolder {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public HeaderViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false));
    }

    /**
     * Caches each child view found by id. A miss searches the container view, and a null result,
     * when there is no container or no matching view, is not cached.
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
     * Throws if the layout has no view with id tvTitle, because the cast result is used directly.
     */
    public final void setTitle(String title) {
        TextView textView = (TextView) getCachedView(R.id.tvTitle);
        textView.setText(title);
    }
}
