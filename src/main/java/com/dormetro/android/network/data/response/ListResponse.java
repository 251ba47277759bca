/*
 * Generic response holding a list of T and a totalCount. The count is stored independently of the
 * list's size.
 */
package com.dormetro.android.network.data.response;

import java.util.List;

public final class ListResponse<T> extends BaseResponse {
    private List<? extends T> list;

    private long totalCount;

    /**
     * Casts the wildcard list to List<T> without a check. Every stored element is a T or a subtype
     * of T, so elements read back are T values.
     */
    public final List<T> getList() {
        return (List<T>) this.list;
    }

    public final long getTotalCount() {
        return this.totalCount;
    }

    public final void setList(List<? extends T> list) {
        this.list = list;
    }

    public final void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
