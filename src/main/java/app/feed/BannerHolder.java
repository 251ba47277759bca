/*
 * Inflates the banner item layout as this holder's view and caches child views by id, so repeated
 * lookups skip walking the view tree.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormetro.android.view.ContainerViewHolder;

import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

final class BannerHolder extends ContainerViewHolder {

    /**
     * Keys are ids boxed to Integer by the get and put calls below, so lookups match. The map is
     * empty until the first successful lookup.
     */
    public Map viewCache;

    public BannerHolder(ViewGroup parent) {
        // The view must exist before the super constructor runs, which is why inflation is a
        // static helper.
        super(inflateView(parent));
        viewCache = new LinkedHashMap<>();
    }

    private static View inflateView(ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // With attachToRoot false, the parent only supplies layout params, and the list attaches
        // the view itself.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "from(parent.context).inf\u2026em_banner, parent, false)");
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
            // On a miss nothing is cached, so a later call searches the tree again.
            view = null;
        }
        return view;
    }
}
