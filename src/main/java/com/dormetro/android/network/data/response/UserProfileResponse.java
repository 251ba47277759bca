/*
 * Adds a single UserProfile to the base envelope. It is stored and returned as the same reference.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.UserProfile;

public class UserProfileResponse extends BaseResponse {

    private UserProfile user;

    public final UserProfile getUser() {
        return this.user;
    }

    public final void setUser(UserProfile user) {
        this.user = user;
    }
}
