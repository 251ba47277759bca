/*
 * Holds a row inflated from the meet_block_item layout without attaching it to its parent;
 * FeedAdapter uses it for blocked or reported items and binds nothing to it.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dormetro.android.view.ContainerViewHolder;

import kotlin.jvm.internal.Intrinsics;
import com.dormetro.android.R;

final class MeetBlockViewHolder extends ContainerViewHolder {
    public MeetBlockViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_block_item, parent, false));
        Intrinsics.checkNotNullParameter(parent, "parent");
    }
}
