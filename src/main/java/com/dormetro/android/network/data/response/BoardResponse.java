/*
 * Response holding an optional banner and a list of boards, with a shortcut that returns the first
 * board.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.BannerViewDTO;
import com.dormetro.android.data.Board;

import java.util.List;

public final class BoardResponse extends BaseResponse {

    private BannerViewDTO banner;

    private List<Board> list;

    public final BannerViewDTO getBanner() {
        return this.banner;
    }

    /**
     * Returns null only when the list is null. An empty list makes get(0) throw
     * IndexOutOfBoundsException, so callers need at least one board.
     */
    public final Board getBoard() {
        List<Board> list = this.list;
        if (list != null) {
            return list.get(0);
        }

        return null;
    }

    public final List<Board> getList() {
        return this.list;
    }

    public final void setBanner(BannerViewDTO banner) {
        this.banner = banner;
    }

    public final void setList(List<Board> list) {
        this.list = list;
    }
}
