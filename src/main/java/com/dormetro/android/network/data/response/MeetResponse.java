/*
 * Response holding an optional banner and a list of meets, with a shortcut that returns the first
 * meet.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.BannerViewDTO;
import com.dormetro.android.data.Meet;

import java.util.List;

public final class MeetResponse extends BaseResponse {

    private BannerViewDTO banner;


    private List<Meet> list;

    public final BannerViewDTO getBanner() {
        return this.banner;
    }

    public final List<Meet> getList() {
        return this.list;
    }

    /**
     * Returns null only when the list is null. An empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public final Meet getMeet() {
        List<Meet> list = this.list;
        if (list != null) {
            return list.get(0);
        }

        return null;
    }

    public final void setBanner(BannerViewDTO banner) {
        this.banner = banner;
    }

    public final void setList(List<Meet> list) {
        this.list = list;
    }
}
