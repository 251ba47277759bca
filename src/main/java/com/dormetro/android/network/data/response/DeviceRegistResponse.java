/*
 * Adds one uuid string to the base envelope, stored and returned unchanged.
 */
package com.dormetro.android.network.data.response;

public final class DeviceRegistResponse extends BaseResponse {
    private String uuid;

    public final String getUuid() {
        return this.uuid;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
