/*
 * Adds a single list of cover image strings to the base envelope. The getter returns the same list
 * reference that was set.
 */
package com.dormetro.android.network.data.response;

import java.util.ArrayList;

public class CoverImageResponse extends BaseResponse {
    private ArrayList<String> coverImages;

    public final ArrayList<String> getCoverImages() {
        return this.coverImages;
    }

    public final void setCoverImages(ArrayList<String> coverImages) {
        this.coverImages = coverImages;
    }
}
