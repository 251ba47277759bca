// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api). There is no Play
// Store here: this client answers unpaid. It connects at once; the store's products are only those
// a test lists with testAddSubscription; the purchase history is empty; a purchase flow ends with
// USER_CANCELED. Only a test's own call, testMakePurchase, lets the next flow for that product
// complete with a purchase. Callbacks come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    private static final int OK = 0, USER_CANCELED = 1, SERVICE_DISCONNECTED = -1, DEVELOPER_ERROR = 5;

    private static final Map<String, ProductDetails> store = new LinkedHashMap<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static final Map<String, String> paidByTest = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests: the store offers this subscription base plan. */
    public static synchronized void testAddSubscription(String productId, String basePlanId, String formattedPrice, String billingPeriod) {
        ProductDetails product = store.get(productId);
        if (product == null) {
            store.put(productId, product = new ProductDetails(productId, "subs"));
        }
        product.offers.add(new ProductDetails.SubscriptionOfferDetails(basePlanId, productId + ":" + basePlanId,
                new ProductDetails.PricingPhase(formattedPrice, billingPeriod)));
    }

    /** For tests only: the next purchase flow for this product completes (the user pays); returns its purchase token. */
    public static synchronized String testMakePurchase(String productId) {
        String token = UUID.randomUUID().toString();
        paidByTest.put(productId, token);
        return token;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product asked : params.productList) {
                ProductDetails product = store.get(asked.productId);
                if (product != null && product.getProductType().equals(asked.productType)) {
                    found.add(product);
                }
            }
        }
        BillingResult result = connected ? new BillingResult(OK, "") : new BillingResult(SERVICE_DISCONNECTED, "Not connected");
        main.post(() -> responseListener.onProductDetailsResponse(result, connected ? found : Collections.emptyList()));
    }

    /**
     * History answers OK even before startConnection here; Play's client answers
     * SERVICE_DISCONNECTED when not connected.
     */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        List<Purchase> records = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : history) {
                ProductDetails product = store.get(purchase.getProducts().get(0));
                if (product != null && product.getProductType().equals(params.productType)) {
                    records.add(purchase);
                }
            }
        }
        main.post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(OK, ""), records));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // When not connected this gives DEVELOPER_ERROR, where Play's client gives
        // SERVICE_DISCONNECTED; the offer token is never checked.
        if (!connected || params.productDetailsParamsList == null || params.productDetailsParamsList.isEmpty()) {
            return new BillingResult(DEVELOPER_ERROR, "No product to buy");
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            String token = paidByTest.remove(productId);
            if (token != null) {
                purchase = new Purchase(productId, "GPA." + UUID.randomUUID(), token, System.currentTimeMillis());
                history.add(purchase);
            }
        }
        List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        BillingResult result = purchase == null ? new BillingResult(USER_CANCELED, "The purchase did not complete") : new BillingResult(OK, "");
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play's build throws without a listener or without enablePendingPurchases; this one
         * builds either way, and the context is ignored.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
