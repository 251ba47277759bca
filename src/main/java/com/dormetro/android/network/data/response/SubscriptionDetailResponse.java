/*
 * Response describing a subscription through a payment name, a product name, a status string, the
 * store platform and a store link. All five are plain fields with no checks.
 */
package com.dormetro.android.network.data.response;

import com.dormetro.android.enumtype.SubscriptionsPlatform;

public final class SubscriptionDetailResponse extends BaseResponse {

    private String paymentName;
    private String productName;
    /**
     * A free-form string, not an enum, so any value the response holds is accepted.
     */
    private String status;

    /**
     * Typed as the SubscriptionsPlatform enum, unlike the other fields, and null when unset.
     */
    private SubscriptionsPlatform store;
    private String storeLink;

    public final String getPaymentName() {
        return this.paymentName;
    }

    public final String getProductName() {
        return this.productName;
    }

    public final String getStatus() {
        return this.status;
    }

    public final SubscriptionsPlatform getStore() {
        return this.store;
    }

    public final String getStoreLink() {
        return this.storeLink;
    }

    public final void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public final void setProductName(String productName) {
        this.productName = productName;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setStore(SubscriptionsPlatform store) {
        this.store = store;
    }

    public final void setStoreLink(String storeLink) {
        this.storeLink = storeLink;
    }
}
