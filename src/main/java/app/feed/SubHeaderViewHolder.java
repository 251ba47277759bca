/*
 * Inflates the feed header layout into a holder. Nothing is bound to it after creation.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormetro.android.view.ContainerViewHolder;

import com.dormetro.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

final class SubHeaderViewHolder extends ContainerViewHolder {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public SubHeaderViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_header, parent, false));
    }
}
