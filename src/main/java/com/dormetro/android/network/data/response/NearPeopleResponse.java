/*
 * Response with a list of users and a subscriptions flag.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.User;

import java.util.List;

public final class NearPeopleResponse extends BaseResponse {
    private List<User> list;
    /**
     * Primitive, so it is false unless set. Its getter is named getSubscriptions, not
     * isSubscriptions.
     */
    private boolean subscriptions;

    public final List<User> getList() {
        return this.list;
    }

    public final boolean getSubscriptions() {
        return this.subscriptions;
    }

    public final void setList(List<User> list) {
        this.list = list;
    }

    public final void setSubscriptions(boolean subscriptions) {
        this.subscriptions = subscriptions;
    }
}
