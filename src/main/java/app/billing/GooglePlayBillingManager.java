/*
 * Wraps a Play Billing client around one subscription product: it connects on construction, looks
 * up the product's details, opens the purchase screen and turns a finished purchase into a
 * verification DTO for the caller. The instance listens for both purchases and connection changes,
 * so results come back through onPurchasesUpdated, onBillingSetupFinished and
 * onBillingServiceDisconnected, and connectionState holds the latest outcome. Callers should call
 * requestProductDetails and wait for its callback before launchBillingFlow, getFormattedPrice or
 * getBillingPeriod. All three read the cached productDetails and, without it, do nothing or return
 * an empty string. The verification DTO reaches whatever callback was set through
 * setPurchaseCallback.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dormetro.android.data.SubscriptionsProductDTO;
import com.dormetro.android.data.SubscriptionsVerifyDTO;
import com.dormetro.android.utils.LogUtil;

import kotlin.Unit;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;

import app.base.BaseActivity;

import com.dormetro.android.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import android.text.TextUtils;

import kotlin.collections.CollectionsKt;

/**
 * Registered with the billing client as its purchase listener and its connection listener, so one
 * instance serves both roles for its whole life.
 */
public final class GooglePlayBillingManager implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Delay before the next reconnect attempt. It grows on each scheduled retry and is never reset
     * when setup succeeds, so a later disconnect starts from the grown value.
     */
    private long retryDelayMs;
    private Activity activity;
    private BillingClient billingClient;
    /**
     * Set by requestProductDetails and called once the details query returns, whether or not it
     * succeeded.
     */
    private Function0<Unit> productCallback;
    /**
     * Null until a product-details response holds an offer whose base plan matches the requested
     * plan. Several methods check this field directly so they skip the throwing getter.
     */
    public ProductDetails productDetails;
    /**
     * Receives the verification DTO built in processPurchases. If it is null when a purchase
     * completes, the DTO is dropped.
     */
    private Function1<? super SubscriptionsVerifyDTO, Unit> purchaseCallback;
    /**
     * Product type for every query and history lookup. The value matches the library's
     * subscription product type.
     */
    private final String payType = "subs";
    /**
     * Starts as waiting until the first setup result arrives. After that only the connection
     * callbacks change it.
     */
    private ConnectStatus connectionState = ConnectStatus.waiting;

    /**
     * Connection states kept in connectionState: waiting before any result, connected or fail
     * after setup, disconnected after the service drops.
     */
    public enum ConnectStatus {
        waiting,
        connected,
        fail,
        disconnected
    }

    /**
     * Connection is asynchronous. It returns before setup finishes, and the outcome arrives later
     * in onBillingSetupFinished.
     */
    public GooglePlayBillingManager(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        // Passing this as the listener routes every purchase result, including ones from
        // launchBillingFlow, into onPurchasesUpdated.
        BillingClient client = BillingClient.newBuilder(this.activity).setListener(this).enablePendingPurchases().build();
        Intrinsics.checkNotNullExpressionValue(client, "newBuilder(activity)\n   \u2026es()\n            .build()");
        this.billingClient = client;
        this.billingClient.startConnection(this);
        // The first retry waits one second. This is set after startConnection, but it is only read
        // when a disconnect schedules a retry.
        retryDelayMs = 1000;
    }

    public final ConnectStatus getConnectStatus() {
        return this.connectionState;
    }

    // Retries the connection on the main thread, doubling the delay each time up to 15 minutes.
    private final void scheduleReconnect() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper runs the retry on the main thread, whichever thread delivered
        // the disconnect.
        handler.postDelayed(() -> {
            retryConnection(this);
        }, retryDelayMs);
        // Example: retries wait 1000, 2000, 4000 ms and so on up to 512000 ms. The next doubling,
        // 1024000, is capped to 900000, and every retry after that waits 900000 ms.
        retryDelayMs = Math.min(retryDelayMs * 2, 900000L);
    }

    /**
     * Reuses the same client and listener. A successful retry reports through
     * onBillingSetupFinished again.
     */
    private static final void retryConnection(GooglePlayBillingManager googlePlayBillingManager) {
        Intrinsics.checkNotNullParameter(googlePlayBillingManager, "this$0");
        googlePlayBillingManager.billingClient.startConnection(googlePlayBillingManager);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        BaseActivity baseActivity;
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        LogUtil.instance.logDebug("onPurchasesUpdated, responseCode=[" + responseCode + "], debugMessage=[" + debugMessage + "]");
        if (responseCode != 0) {
            BaseActivity baseActivity2 = null;
            // Code 1 ends here with no message and no callback.
            if (responseCode != 1) {
                if (responseCode != 7) {
                    // The activity is checked twice. Either way, a non-BaseActivity leaves
                    // baseActivity2 null and the error is only logged.
                    if (this.activity instanceof BaseActivity) {
                        Activity activity = this.activity;
                        baseActivity2 = activity instanceof BaseActivity ? (BaseActivity) activity : null;
                    }
                    if (baseActivity2 != null) {
                        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                        String string = baseActivity2.getString(R.string.billing_error_msg_etc);
                        Intrinsics.checkNotNullExpressionValue(string, "it.getString(R.string.billing_error_msg_etc)");
                        // The error text is a format string whose single argument is the response
                        // code as text, for example "6".
                        String format2 = String.format(string, Arrays.copyOf(new Object[]{String.valueOf(responseCode)}, 1));
                        Intrinsics.checkNotNullExpressionValue(format2, "format(format, *args)");
                        baseActivity2.showAlert(format2);
                        return;
                    }
                    return;
                }
                // Code 7 lands here. It shows a toast and invokes no purchase callback.
                if (this.activity instanceof BaseActivity) {
                    Activity activity2 = this.activity;
                    baseActivity = activity2 instanceof BaseActivity ? (BaseActivity) activity2 : null;
                } else {
                    baseActivity = null;
                }
                if (baseActivity != null) {
                    baseActivity.showToastDefault(R.string.billing_already_owned, 0);
                    return;
                }
                return;
            }
            return;
        }
        // The list goes through unchanged. processPurchases handles a null list by logging only.
        processPurchases(list);
    }

    /**
     * Only code 0 counts as connected, and any other code is recorded as fail. A failed setup
     * schedules no retry; only a service disconnect does.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        LogUtil.instance.logDebug("onBillingSetupFinished, responseCode=[" + responseCode + "], debugMessage=[" + debugMessage + "]");
        this.connectionState = responseCode == 0 ? ConnectStatus.connected : ConnectStatus.fail;
    }

    /**
     * Marks the state disconnected and starts the backoff chain. Each further disconnect schedules
     * another retry with a doubled delay.
     */
    @Override
    public void onBillingServiceDisconnected() {
        LogUtil.instance.logDebug("onBillingServiceDisconnected, Google Play \uc640 \uc5f0\uacb0\uc774 \ub04a\uc5b4\uc9c4 \uacbd\uc6b0. \uc7ac\uc2dc\ub3c4 \ub85c\uc9c1 \uad6c\ud604");
        this.connectionState = ConnectStatus.disconnected;
        scheduleReconnect();
    }

    /**
     * Throws UninitializedPropertyAccessException while no matching plan has been cached. Call it
     * only after checking the productDetails field.
     */
    public final ProductDetails getProductDetails() {
        ProductDetails details = this.productDetails;
        if (details != null) {
            return details;
        }
        Intrinsics.throwUninitializedPropertyAccessException("productDetails");
        return null;
    }

    /**
     * Rejects null. Clearing the cache would need a direct write to the public field.
     */
    public final void setProductDetails(ProductDetails details) {
        Intrinsics.checkNotNullParameter(details, "<set-?>");
        this.productDetails = details;
    }

    /**
     * May be null, which makes a completed purchase a no-op after logging.
     */
    public final void setPurchaseCallback(Function1<? super SubscriptionsVerifyDTO, Unit> callback) {
        this.purchaseCallback = callback;
    }

    public final Function1<? super SubscriptionsVerifyDTO, Unit> getPurchaseCallback() {
        return this.purchaseCallback;
    }

    /**
     * The callback is stored before the query starts, so a later call replaces the callback that
     * an earlier, still-running query will invoke.
     */
    public final void requestProductDetails(SubscriptionsProductDTO subscriptionsProductDTO, Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(subscriptionsProductDTO, "productDTO");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.productCallback = callback;
        queryProductDetails(subscriptionsProductDTO);
    }

    private final void queryProductDetails(SubscriptionsProductDTO subscriptionsProductDTO) {
        // Asks for exactly one product, the DTO's product id, as a subscription.
        List wrapInList = CollectionsKt.listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(subscriptionsProductDTO.getProductId()).setProductType(this.payType).build());
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder().setProductList(wrapInList);
        Intrinsics.checkNotNullExpressionValue(paramsBuilder, "newBuilder().setProductList(productList)");
        // The response arrives asynchronously and goes to onProductDetailsResponse, together with
        // the DTO so the plan id can be matched.
        this.billingClient.queryProductDetailsAsync(paramsBuilder.build(), (billingResult, list) -> {
            onProductDetailsResponse(this, subscriptionsProductDTO, billingResult, list);
        });
    }

    /**
     * On code 0, walks every product and offer and caches the product whose offer base plan equals
     * the DTO's plan id. If several match, the last one wins. The callback runs on success and on
     * failure alike, so callers learn the outcome only by checking productDetails.
     */
    private static final void onProductDetailsResponse(GooglePlayBillingManager googlePlayBillingManager, SubscriptionsProductDTO subscriptionsProductDTO, BillingResult billingResult, List list) {
        Intrinsics.checkNotNullParameter(googlePlayBillingManager, "this$0");
        Intrinsics.checkNotNullParameter(subscriptionsProductDTO, "$requestProductDTO");
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(list, "productDetailsList");
        if (billingResult.getResponseCode() == 0) {
            Iterator it = list.iterator();
            int i = 0;
            while (it.hasNext()) {
                int i2 = i + 1;
                ProductDetails productDetail = (ProductDetails) it.next();
                LogUtil.instance.logDebug("queryProductDetailsAsync - productDetail [" + i + "] - title: " + productDetail.getTitle() + ", name: " + productDetail.getName() + ", productId: " + productDetail.getProductId() + ", productType: " + productDetail.getProductType());
                // A null offer list leaves unit null and logs the empty message. An empty but
                // non-null list logs nothing extra.
                List offerDetailsList = productDetail.getSubscriptionOfferDetails();
                Unit unit = null;
                if (offerDetailsList != null) {
                    int i3 = 0;
                    for (Iterator it2 = offerDetailsList.iterator(); it2.hasNext(); it2 = it2) {
                        int i4 = i3 + 1;
                        ProductDetails.SubscriptionOfferDetails offerDetails = (ProductDetails.SubscriptionOfferDetails) it2.next();
                        LogUtil.instance.logDebug("queryProductDetailsAsync - subscriptionOfferDetails [" + i3 + "] - basePlanId: " + offerDetails.getBasePlanId() + ", offerId: " + offerDetails.getOfferId() + ", offerTags: " + offerDetails.getOfferTags() + ", offerToken: " + offerDetails.getOfferToken());
                        // Only the base plan id is compared, so a base plan and the offers built
                        // on it all match and each saves the same product.
                        if (Intrinsics.areEqual(offerDetails.getBasePlanId(), subscriptionsProductDTO.getPlanId())) {
                            LogUtil.instance.logDebug("basePlanId \uac12\uc774 \uc874\uc7ac\ud558\uc5ec productDetails \uc800\uc7a5. productDetail=[" + productDetail + "]");
                            Intrinsics.checkNotNullExpressionValue(productDetail, "productDetail");
                            googlePlayBillingManager.setProductDetails(productDetail);
                        }
                        Iterator it3 = offerDetails.getPricingPhases().getPricingPhaseList().iterator();
                        while (it3.hasNext()) {
                            ProductDetails.PricingPhase pricingPhase = (ProductDetails.PricingPhase) it3.next();
                            LogUtil.instance.logDebug("queryProductDetailsAsync - subscriptionOfferDetails.pricingPhases [" + i3 + "] - formattedPrice: " + pricingPhase.getFormattedPrice() + ", billingCycleCount: " + pricingPhase.getBillingCycleCount() + ", billingPeriod: " + pricingPhase.getBillingPeriod());
                        }
                        i3 = i4;
                    }
                    unit = Unit.INSTANCE;
                }
                if (unit == null) {
                    LogUtil.instance.logDebug("queryProductDetailsAsync - subscriptionOfferDetails is empty!");
                }
                i = i2;
            }
            Function0<Unit> callback = googlePlayBillingManager.productCallback;
            if (callback != null) {
                callback.invoke();
                return;
            }
            return;
        }
        // On a non-zero code nothing is cached, and an earlier cached product stays in place.
        Function0<Unit> callback2 = googlePlayBillingManager.productCallback;
        if (callback2 != null) {
            callback2.invoke();
        }
    }

    /**
     * Builds at most one DTO per call: each unacknowledged purchase overwrites the previous one,
     * so the last in list order wins. Acknowledged purchases are logged and skipped. The purchase
     * state is logged but not checked.
     */
    private final void processPurchases(List<Purchase> list) {
        SubscriptionsVerifyDTO subscriptionsVerifyDTO;
        LogUtil logUtil = LogUtil.instance;
        StringBuilder sb = new StringBuilder();
        sb.append("processPurchases: ");
        sb.append(list != null ? Integer.valueOf(list.size()) : null);
        sb.append(" purchase(s)");
        logUtil.logDebug(sb.toString());
        // A null list only produces the count log with "null" and returns.
        if (list != null) {
            subscriptionsVerifyDTO = null;
            for (Purchase purchase : list) {
                LogUtil.instance.logDebug("=============== \uc0c1\ud488 \uc815\ubcf4 in processPurchases ===============");
                LogUtil.instance.logDebug(" - \uac00\ub2a5\ud55c \uad6c\ub9e4 \uc0c1\ud0dc : " + purchase.getPurchaseState());
                LogUtil.instance.logDebug(" - \uace0\uc720\ud55c \uc8fc\ubb38 \uc2dd\ubcc4\uc790 (orderId) : " + purchase.getOrderId());
                LogUtil.instance.logDebug(" - \uad6c\ub9e4\ub97c \uace0\uc720\ud558\uac8c \uc2dd\ubcc4\ud558\ub294 \ud1a0\ud070 (purchaseToken) : " + purchase.getPurchaseToken());
                LogUtil.instance.logDebug(" - \uc81c\ud488\uc774 \uad6c\ub9e4\ub41c \uc2dc\uac04 (purchaseTime) : " + purchase.getPurchaseTime());
                LogUtil.instance.logDebug(" - \uad6c\ub9e4\uac00 \ud655\uc778\ub418\uc5c8\ub294\uc9c0 \uc5ec\ubd80 (isAcknowledged) : " + purchase.isAcknowledged());
                LogUtil.instance.logDebug(" - \uad6c\ub9e4\uac00 \uc790\ub3d9\uc73c\ub85c \uac31\uc2e0\ub418\ub294\uc9c0 \uc5ec\ubd80 (isAutoRenewing) : " + purchase.isAutoRenewing());
                LogUtil.instance.logDebug(" - \uac1c\ubc1c\uc790\uc758 \uac1c\uc778\ud0a4\ub85c \uc11c\uba85\ub41c \uad6c\ub9e4 \ub370\uc774\ud130\uc758 \uc11c\uba85\uc774 \ud3ec\ud568\ub41c \ubb38\uc790\uc5f4\uc744 \ubc18\ud658 (signature) : " + purchase.getSignature());
                // The product ids are only logged. The DTO gets its package and product id from
                // fixed strings whatever the purchase contains; only the token comes from the
                // purchase.
                if (!purchase.isAcknowledged()) {
                    Iterator it = purchase.getProducts().iterator();
                    while (it.hasNext()) {
                        LogUtil.instance.logDebug(" - purchase.products<List> : " + ((String) it.next()));
                    }
                    LogUtil.instance.logDebug(" - activity=" + this.activity);
                    String purchaseToken = purchase.getPurchaseToken();
                    Intrinsics.checkNotNullExpressionValue(purchaseToken, "purchase.purchaseToken");
                    subscriptionsVerifyDTO = new SubscriptionsVerifyDTO("com.dormetro.android", "membership.plus", purchaseToken);
                }
            }
            LogUtil.instance.logDebug("processPurchases, dto=[" + subscriptionsVerifyDTO + "]");
            // When every purchase was already acknowledged, the DTO stays null and no callback
            // runs.
            if (subscriptionsVerifyDTO != null) {
                LogUtil.instance.logDebug("processPurchases, purchaseCallback=[" + this.purchaseCallback + "]  invoke \ud638\ucd9c!");
                Function1<? super SubscriptionsVerifyDTO, Unit> callback = this.purchaseCallback;
                if (callback != null) {
                    callback.invoke(subscriptionsVerifyDTO);
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Queries subscription purchase history asynchronously. The callback receives the library's
     * list whatever the response code, which is only logged.
     */
    public final void queryPurchaseHistory(Function1<? super List<? extends Purchase>, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        QueryPurchaseHistoryParams.Builder builder = QueryPurchaseHistoryParams.newBuilder().setProductType(this.payType);
        Intrinsics.checkNotNullExpressionValue(builder, "newBuilder().setProductType(payType)");
        this.billingClient.queryPurchaseHistoryAsync(builder.build(), (billingResult, list) -> {
            onPurchaseHistoryResponse(callback, billingResult, list);
        });
    }

    private static final void onPurchaseHistoryResponse(Function1 callback, BillingResult billingResult, List list) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        LogUtil.instance.logDebug("queryPurchaseHistoryAsync: responseCode=[" + responseCode + "], debugMessage=[" + debugMessage + "]");
        // The list is forwarded as given and not checked for null. A callback must handle whatever
        // the library passes on failure.
        callback.invoke(list);
    }

    /**
     * Silently does nothing until productDetails has been cached. The purchase result arrives
     * later in onPurchasesUpdated, not from this call.
     */
    public final void launchBillingFlow(SubscriptionsProductDTO subscriptionsProductDTO) {
        Intrinsics.checkNotNullParameter(subscriptionsProductDTO, "requestProductDTO");
        if (this.productDetails != null) {
            this.billingClient.launchBillingFlow(this.activity, buildBillingFlowParams(getProductDetails(), subscriptionsProductDTO));
        }
    }

    /**
     * Builds the flow parameters for the single cached product and the offer token of the DTO's
     * plan.
     */
    private final BillingFlowParams buildBillingFlowParams(ProductDetails details, SubscriptionsProductDTO subscriptionsProductDTO) {
        String offerToken = getOfferToken(subscriptionsProductDTO);
        // An empty token is logged but still passed to the builder. How the library handles it is
        // up to the library.
        if (TextUtils.isEmpty(offerToken)) {
            LogUtil.instance.logDebug("getBillingFlowParams has issue!! offerToken is null!!");
        }
        List wrapInList = CollectionsKt.listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(offerToken).build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(wrapInList).build();
        Intrinsics.checkNotNullExpressionValue(flowParams, "newBuilder()\n           \u2026ist)\n            .build()");
        return flowParams;
    }

    /**
     * Returns the token of the first offer whose base plan matches the DTO's plan id, or "" when
     * nothing is cached, the offer list is null or no plan matches.
     */
    private final String getOfferToken(SubscriptionsProductDTO subscriptionsProductDTO) {
        List offerDetailsList;
        if (this.productDetails != null && (offerDetailsList = getProductDetails().getSubscriptionOfferDetails()) != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : (List<ProductDetails.SubscriptionOfferDetails>) offerDetailsList) {
                if (Intrinsics.areEqual(offerDetails.getBasePlanId(), subscriptionsProductDTO.getPlanId())) {
                    String offerToken = offerDetails.getOfferToken();
                    Intrinsics.checkNotNullExpressionValue(offerToken, "subsDetail.offerToken");
                    return offerToken;
                }
            }
        }
        return "";
    }

    /**
     * Returns the formatted price of the first pricing phase of the first matching offer, or ""
     * under the same no-match conditions as getOfferToken.
     */
    public final String getFormattedPrice(SubscriptionsProductDTO subscriptionsProductDTO) {
        List offerDetailsList;
        Intrinsics.checkNotNullParameter(subscriptionsProductDTO, "requestProductDTO");
        if (this.productDetails != null && (offerDetailsList = getProductDetails().getSubscriptionOfferDetails()) != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : (List<ProductDetails.SubscriptionOfferDetails>) offerDetailsList) {
                if (Intrinsics.areEqual(offerDetails.getBasePlanId(), subscriptionsProductDTO.getPlanId())) {
                    // Index 0 assumes the matched offer has at least one pricing phase. Later
                    // phases are ignored.
                    String formattedPrice = ((ProductDetails.PricingPhase) offerDetails.getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice();
                    Intrinsics.checkNotNullExpressionValue(formattedPrice, "subsDetail.pricingPhases\u2026aseList[0].formattedPrice");
                    return formattedPrice;
                }
            }
        }
        return "";
    }

    /**
     * Same lookup as getFormattedPrice, but returns the first phase's billing period, an ISO 8601
     * duration such as "P1M".
     */
    public final String getBillingPeriod(SubscriptionsProductDTO subscriptionsProductDTO) {
        List offerDetailsList;
        Intrinsics.checkNotNullParameter(subscriptionsProductDTO, "requestProductDTO");
        if (this.productDetails != null && (offerDetailsList = getProductDetails().getSubscriptionOfferDetails()) != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : (List<ProductDetails.SubscriptionOfferDetails>) offerDetailsList) {
                if (Intrinsics.areEqual(offerDetails.getBasePlanId(), subscriptionsProductDTO.getPlanId())) {
                    String billingPeriod = ((ProductDetails.PricingPhase) offerDetails.getPricingPhases().getPricingPhaseList().get(0)).getBillingPeriod();
                    Intrinsics.checkNotNullExpressionValue(billingPeriod, "subsDetail.pricingPhases\u2026haseList[0].billingPeriod");
                    return billingPeriod;
                }
            }
        }
        return "";
    }

    /**
     * Closes the client's connection. The connection state fields are left as they are.
     */
    public final void endConnection() {
        this.billingClient.endConnection();
    }
}
