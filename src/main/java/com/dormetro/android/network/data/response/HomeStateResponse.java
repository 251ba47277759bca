/*
 * Response whose HomeStateDTO is fixed at construction: the field is final and has no setter.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.HomeStateDTO;

public final class HomeStateResponse extends BaseResponse {
    private final HomeStateDTO state;

    public HomeStateResponse(HomeStateDTO state) {
        super();
        this.state = state;
    }

    public final HomeStateDTO getState() {
        return this.state;
    }
}
