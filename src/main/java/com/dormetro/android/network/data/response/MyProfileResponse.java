/*
 * Response for the user's own profile. It pairs a UserProfile with the list of cover image
 * strings, and either may be null when unset.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.UserProfile;

import java.util.ArrayList;

public class MyProfileResponse extends BaseResponse {

    private ArrayList<String> coverImages;

    private UserProfile user;

    public final ArrayList<String> getCoverImages() {
        return this.coverImages;
    }

    public final UserProfile getUser() {
        return this.user;
    }

    public final void setCoverImages(ArrayList<String> coverImages) {
        this.coverImages = coverImages;
    }

    public final void setUser(UserProfile user) {
        this.user = user;
    }
}
