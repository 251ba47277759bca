// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String productId, String orderId, String purchaseToken, long purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    /** Purchase.PurchaseState.PURCHASED. */
    public int getPurchaseState() {
        return 1;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** Nothing in this stand-in acknowledges a purchase. */
    public boolean isAcknowledged() {
        return false;
    }

    public boolean isAutoRenewing() {
        // Always true here; Play reports whether the subscription still renews.
        return true;
    }

    /** No Play key signs it. */
    public String getSignature() {
        return "";
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /** One item a purchase. */
    public int getQuantity() {
        return 1;
    }

    /** Nothing sets a payload here. */
    public String getDeveloperPayload() {
        return "";
    }
}
