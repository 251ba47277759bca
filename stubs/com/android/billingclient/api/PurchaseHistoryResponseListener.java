// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (com.android.billingclient.api).
// The records are Purchases here (the app reads them as Purchases: products, purchaseToken).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecordList);
}
