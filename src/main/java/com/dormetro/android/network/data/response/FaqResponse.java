/*
 * Response carrying a list of Faq entries on top of the base result code and message.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.Faq;

import java.util.List;

public final class FaqResponse extends BaseResponse {
    private List<Faq> list;

    public final List<Faq> getList() {
        return this.list;
    }

    public final void setList(List<Faq> list) {
        this.list = list;
    }
}
