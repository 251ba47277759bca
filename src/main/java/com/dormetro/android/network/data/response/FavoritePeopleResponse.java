/*
 * Response with a list of users, a count and a subscriptions flag.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.User;

import java.util.List;

public final class FavoritePeopleResponse extends BaseResponse {

    /**
     * Stored separately from the list. Nothing here keeps it equal to the list's size.
     */
    private int count;

    private List<User> list;

    /**
     * Primitive, so it reads false unless it is set. The getter is named getSubscriptions, not
     * isSubscriptions.
     */
    private boolean subscriptions;

    public final int getCount() {
        return this.count;
    }

    public final List<User> getList() {
        return this.list;
    }

    public final boolean getSubscriptions() {
        return this.subscriptions;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setList(List<User> list) {
        this.list = list;
    }

    public final void setSubscriptions(boolean subscriptions) {
        this.subscriptions = subscriptions;
    }
}
