/*
 * Response carrying a list of CertInfo entries together with a uuid string. Both are plain fields,
 * set and read through their accessors with no checks.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.data.CertInfo;

import java.util.List;

public final class CertListResponse extends BaseResponse {
    private List<CertInfo> list;
    private String uuid;

    public final List<CertInfo> getList() {
        return this.list;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final void setList(List<CertInfo> list) {
        this.list = list;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
