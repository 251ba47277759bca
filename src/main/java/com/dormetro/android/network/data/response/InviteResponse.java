/*
 * Response carrying a list of invites, with a shortcut that returns the first one.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.Invite;

import java.util.List;

public final class InviteResponse extends BaseResponse {
    private List<Invite> list;

    /**
     * Returns null only for a null list. An empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public final Invite getInvite() {
        List<Invite> list = this.list;
        if (list != null) {
            return list.get(0);
        }

        return null;
    }

    public final List<Invite> getList() {
        return this.list;
    }

    public final void setList(List<Invite> list) {
        this.list = list;
    }
}
