/*
 * Base view holder that exposes the root view passed to its constructor and a public LinkedHashMap
 * named viewCache, which is empty at creation.
 */
package com.dormetro.android.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ContainerViewHolder extends RecyclerView.ViewHolder {

    public Map viewCache;
    private final View containerView;

    public ContainerViewHolder(View containerView) {
        super(containerView);
        viewCache = new LinkedHashMap();
        this.containerView = containerView;
    }

    public View getContainerView() {
        return this.containerView;
    }

}
