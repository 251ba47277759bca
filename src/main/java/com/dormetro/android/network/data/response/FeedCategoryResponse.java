/*
 * Adds a list of FeedCategory entries, held in a field named feedCategory, to the base envelope.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.FeedCategory;

import java.util.List;

public final class FeedCategoryResponse extends BaseResponse {

    private List<FeedCategory> feedCategory;

    public final List<FeedCategory> getFeedCategory() {
        return this.feedCategory;
    }

    public final void setFeedCategory(List<FeedCategory> feedCategory) {
        this.feedCategory = feedCategory;
    }
}
