/*
 * Response to a login. It carries the session token and refresh token, the user's profile and
 * detail, cover images, two string lists named blockList and favList, and a failCount and
 * tryOnTime pair. The class is not final and can be extended, but its accessors are final, so a
 * subclass can add fields but cannot change how these are read or stored. Every field here is a
 * reference type that can be null, and nothing in this class checks or fills them.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.UserDetail;
import com.dormetro.android.data.UserProfile;

import java.util.ArrayList;

public class LoginResponse extends BaseResponse {
    private ArrayList<String> blockList;
    private ArrayList<String> coverImages;
    /**
     * Boxed Integer, so an unset count is null rather than 0. Unboxing it directly throws
     * NullPointerException.
     */
    private Integer failCount;

    private ArrayList<String> favList;

    private String refreshToken;

    private String token;

    /**
     * Boxed Long, so it too can be null and needs a check before unboxing.
     */
    private Long tryOnTime;

    private UserProfile user;

    private UserDetail userDetail;

    public final ArrayList<String> getBlockList() {
        return this.blockList;
    }

    public final ArrayList<String> getCoverImages() {
        return this.coverImages;
    }

    public final Integer getFailCount() {
        return this.failCount;
    }

    public final ArrayList<String> getFavList() {
        return this.favList;
    }

    public final String getRefreshToken() {
        return this.refreshToken;
    }

    public final String getToken() {
        return this.token;
    }

    public final Long getTryOnTime() {
        return this.tryOnTime;
    }

    public final UserProfile getUser() {
        return this.user;
    }

    public final UserDetail getUserDetail() {
        return this.userDetail;
    }

    public final void setBlockList(ArrayList<String> blockList) {
        this.blockList = blockList;
    }

    public final void setCoverImages(ArrayList<String> coverImages) {
        this.coverImages = coverImages;
    }

    public final void setFailCount(Integer failCount) {
        this.failCount = failCount;
    }

    public final void setFavList(ArrayList<String> favList) {
        this.favList = favList;
    }

    public final void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setTryOnTime(Long tryOnTime) {
        this.tryOnTime = tryOnTime;
    }

    public final void setUser(UserProfile user) {
        this.user = user;
    }

    public final void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }
}
