/*
 * Adds a list of User entries to the base result code and message.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.User;

import java.util.List;

public final class PeopleResponse extends BaseResponse {

    private List<User> list;


    public final List<User> getList() {
        return this.list;
    }

    public final void setList(List<User> list) {
        this.list = list;
    }
}
