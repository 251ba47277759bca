/*
 * Adds a list of BoardActList entries to the base envelope, stored and returned as the same
 * reference.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.BoardActList;

import java.util.List;

public final class MyListResponse extends BaseResponse {
    private List<BoardActList> list;

    public final List<BoardActList> getList() {
        return this.list;
    }

    public final void setList(List<BoardActList> list) {
        this.list = list;
    }
}
