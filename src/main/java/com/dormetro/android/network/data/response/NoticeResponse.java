/*
 * Adds a list of Notice entries to the base result code and message.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.Notice;

import java.util.List;

public final class NoticeResponse extends BaseResponse {
    private List<Notice> list;

    public final List<Notice> getList() {
        return this.list;
    }

    public final void setList(List<Notice> list) {
        this.list = list;
    }
}
