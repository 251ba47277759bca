/*
 * Response to a code-based login that holds an access token and a refresh token alongside
 * failCount and tryOnTime. Nothing here reads or checks any of them.
 */
package com.dormetro.android.network.data.response;

public class CodeLoginResponse extends BaseResponse {

    /**
     * Boxed, like tryOnTime, so either can be null. Unboxing either one without a null check
     * throws NullPointerException.
     */
    private Integer failCount;
    private String refreshToken;
    private String token;
    private Long tryOnTime;

    public final Integer getFailCount() {
        return this.failCount;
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

    public final void setFailCount(Integer failCount) {
        this.failCount = failCount;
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
}
