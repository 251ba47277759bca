/*
 * Adds a list of NoticePopup entries to the base envelope, stored and returned as the same
 * reference.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.NoticePopup;

import java.util.List;

public final class NoticePopupResponse extends BaseResponse {
    private List<NoticePopup> list;

    public final List<NoticePopup> getList() {
        return this.list;
    }

    public final void setList(List<NoticePopup> list) {
        this.list = list;
    }
}
