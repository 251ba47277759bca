/*
 * Shows a subscription offer whose price is read from the billing client, and runs the purchase
 * and restore flows for it. When the view is created, it fetches a product key and plan id from
 * the subscriptions service, asks the billing manager for that product's details, and shows the
 * formatted price with a period label. Subscribing first checks the server-side status, then
 * launches the billing flow and sends the returned receipt to the server for validation. Restore
 * reads purchase history and sends a record to the server. Every network call runs on the io
 * scheduler and delivers on the main thread, and every callback casts the host activity to
 * BaseActivity.
 */
package app.ui.subscription

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dormetro.android.R
import app.base.BaseActivity
import app.base.BaseFragment2
import app.billing.GooglePlayBillingManager
import app.dialog.AlertDialogFragment
import com.dormetro.android.SisApp
import com.dormetro.android.data.SubscriptionsProductDTO
import com.dormetro.android.data.SubscriptionsVerifyDTO
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.ui.common.WebActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.dialog_fragment_subscription.*

class SubscriptionDialog : BaseFragment2() {

    companion object {}

    // Assigned in onCreateView from the host activity and released in onDestroy. The price,
    // purchase and restore steps each check its connectStatus before using it.
    lateinit var billingManager: GooglePlayBillingManager
    // Null until the product-info request succeeds. While it is null, startPurchase shows the load
    // error and processPurchaseRequest launches no flow.
    private var selectedProduct: SubscriptionsProductDTO? = null
    // Invoked only through dismissAndNotify: after a completed purchase, after the
    // already-subscribed alert, or after a restore alert whose code item is empty. Plain dismiss
    // paths never call it.
    var onDismissCallback: (() -> Unit)? = null

    /**
     * 마지막 요청 시작 시각 (최소 로딩 시간 계산용)
     */
    private var lastRequestTime = 0L
    // Sent as the referral parameter of the subscribe_click analytics event. It stays empty unless
    // the caller sets it.
    var referrer = ""

    // The billing manager is built here, so it exists before onViewCreated starts loading.
    // Inflating with a null parent means layout params from the container are not applied to the
    // root.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.let {
            billingManager = GooglePlayBillingManager(it)
        }

        return layoutInflater.inflate(R.layout.dialog_fragment_subscription, null).rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the billing connection only when the fragment itself is destroyed, not when just
        // its view goes away.
        billingManager.endConnection()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // The order matters: underlines and listeners need the views inflated in onCreateView, and
    // loadProductInfo then shows the loading overlay that later steps hide.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        underlineTextViews()
        setupClickListeners()
        loadProductInfo()
    }

    // ====== 텍스트 밑줄 ======

    private fun underlineTextViews() {
        // Assigning rather than or-ing leaves underline as the only paint flag on each of these
        // views.
        tv_terms.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        tv_privacy.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        tvRestore.paintFlags = Paint.UNDERLINE_TEXT_FLAG
    }

    // ====== 클릭 리스너 설정 ======

    private fun setupClickListeners() {
        ibClose.setOnClickListener { onCloseClick(it) }
        btnSubscribe.setOnClickListener { onSubscribeClick(it) }
        tv_terms.setOnClickListener { onTermsClick(it) }
        tv_privacy.setOnClickListener { onPrivacyClick(it) }
        tvRestore.setOnClickListener { onRestoreClick(it) }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    // The purchase does not start here directly: startPurchase2 first asks the server whether the
    // user is already subscribed.
    private fun onSubscribeClick(view: View) {
        AnalyticsUtils.logEventWithParam("subscribe_click", "referral", referrer)
        startPurchase2()
    }

    private fun onTermsClick(view: View) {
        openWebPage("https://www.service.example/policy/terms.html")
    }

    private fun onPrivacyClick(view: View) {
        openWebPage("https://www.service.example/policy/privacy.html")
    }

    private fun onRestoreClick(view: View) {
        AnalyticsUtils.logEvent("subscribe_restore_click")
        processRestore2()
    }

    // No-op listener, used for the restore alert when the response has a code item, so confirming
    // that alert leaves this dialog open.
    private fun ignoreClick(view: View) {}

    // ====== 상품 정보 로드 ======

    private fun loadProductInfo() {
        (activity as BaseActivity).showLoading()
        // Stamped just before the request so that onProductInfoResponse can measure how long the
        // response took.
        lastRequestTime = System.currentTimeMillis()

        val baseActivity = activity as BaseActivity
        val disposable = SisApp.getSubscriptionsService()
            .getProductInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onProductInfoResponse(response) },
                { e -> onProductInfoError(e) }
            )
        baseActivity.addDisposable(disposable)
    }

    private fun onProductInfoResponse(response: BaseResponse?) {
        val responseTime = System.currentTimeMillis() - lastRequestTime
        // Keeps the loading overlay up for at least 800 ms in total. A response after 300 ms waits
        // 500 ms more; one after 1200 ms waits a fixed 100 ms.
        val delayMs = if (responseTime < 800L) 800L - responseTime else 100L

        // On success, missing productKey or planId items become empty strings. After the delay,
        // loading is hidden and product details are requested.
        if (response?.isSuccess!!) {
            selectedProduct = SubscriptionsProductDTO(
                response.getResultItem("productKey") ?: "",
                response.getResultItem("planId") ?: ""
            )
            Handler(Looper.getMainLooper()).postDelayed({
                (activity as BaseActivity).hideLoading()
                // Despite its name, startPurchase only fetches product details and shows the
                // price. The billing flow itself is launched later, from the subscribe button.
                startPurchase()
            }, delayMs)
        } else {
            (activity as BaseActivity).hideLoading()
            // If code E0101 comes with a message, confirming the alert opens the store listing and
            // closes the dialog. Any other failure with a message just closes on confirmation.
            // With no message, both cases fall back to the generic load error.
            when {
                "E0101" == response.resultCode -> {
                    response.resultMessage?.let {
                        (activity as BaseActivity).showAlertWithListener(it) { _ ->
                            openStore()
                            dismiss()
                        }
                        // Returns from onProductInfoResponse, so showLoadError below runs only
                        // when resultMessage is null.
                        return
                    }
                    showLoadError()
                }
                else -> {
                    response.resultMessage?.let {
                        (activity as BaseActivity).showAlertWithListener(it) { dismiss() }
                        return
                    }
                    showLoadError()
                }
            }
        }
    }


    private fun onProductInfoError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        // A false result means the activity did not handle the error, so this dialog prints it and
        // shows its own load error, which closes the dialog on confirmation.
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
            showLoadError()
        }
    }

    // ====== 결제 시작 ======

    private fun startPurchase() {
        val product = selectedProduct
        if (product != null) {
            // The billing client must already be connected when the product info arrives.
            // Otherwise loading is hidden and the load error is shown instead of a price.
            if (billingManager.connectStatus == GooglePlayBillingManager.ConnectStatus.connected) {
                // updatePrice2 is passed as the completion callback and hides the overlay that
                // loadProductInfo showed.
                billingManager.requestProductDetails(product) { updatePrice2() }
            } else {
                (activity as BaseActivity).hideLoading()
                showLoadError()
            }
        } else {
            (activity as BaseActivity).hideLoading()
            showLoadError()
        }
    }

    private fun updatePrice2() {
        (activity as BaseActivity).hideLoading()

        // If the client is no longer connected when the details return, loading is hidden but the
        // price text is left as is and no error is shown.
        if (billingManager.connectStatus == GooglePlayBillingManager.ConnectStatus.connected) {
            LogUtil.logDebug("updatePrice(), billingManager.connectStatus: ${billingManager.connectStatus}")

            val formattedPrice = selectedProduct?.let { billingManager.getFormattedPrice(it) } ?: ""
            if (!formattedPrice.isBlank()) {
                LogUtil.logDebug("updatePrice(), price 표기. [$formattedPrice / 월]")
                // For example, a formatted price X with period P1M shows as "X / 월". A period not
                // in getPeriodText's table leaves a trailing " / ".
                tvPrice.text = formattedPrice + " / " + getPeriodText()
            } else {
                LogUtil.logDebug("updatePrice(), price 표기. 실패")
                showLoadError()
            }
        }
    }

    // Maps ISO 8601 period strings returned by the billing manager to Korean labels. Any other
    // value, or no selected product, gives an empty string.
    private fun getPeriodText(): String {
        var period = ""
        val product = selectedProduct
        if (product != null) {
            when (billingManager.getBillingPeriod(product)) {
                "P1M"   -> period = "월"
                "P3M"   -> period = "3개월"
                "P6M"   -> period = "6개월"
                "P1Y"   -> period = "1년"
            }
        }
        return period
    }

    // ====== 구매 처리 ======

    private fun processPurchaseRequest() {
        // When the client is not connected, nothing happens here and no message is shown. The
        // loading overlay was already hidden in onStatusResponse.
        if (billingManager.connectStatus == GooglePlayBillingManager.ConnectStatus.connected) {
            LogUtil.logDebug("processRequestSubscriptions 처리중, billingManager.purchaseCallback=[${billingManager.purchaseCallback}]")
            // Assignment replaces any callback set earlier. When invoked, it passes the
            // verification data straight to validateReceipt.
            billingManager.purchaseCallback = { subscriptionsVerifyDTO: SubscriptionsVerifyDTO ->
                LogUtil.logDebug("purchaseCallback 수신")
                LogUtil.logDebug("processRequestSubscriptions 에서 등록 된 purchaseCallback 수신, 서버에 영수증을 기반으로 한 검증 요청 + 구매확인 처리")
                validateReceipt(subscriptionsVerifyDTO)
            }

            val product = selectedProduct
            if (product != null) {
                billingManager.launchBillingFlow(product)
            }
        }
    }

    private fun validateReceipt(dto: SubscriptionsVerifyDTO) {
        // Returns before any cast when the fragment has no activity, so no loading overlay or
        // request is started.
        if (activity == null) return

        (activity as BaseActivity).showLoading()
        // Reuses the shared timestamp, though onValidateResponse applies no minimum delay and
        // hides loading at once.
        lastRequestTime = System.currentTimeMillis()

        val baseActivity = activity as BaseActivity
        val disposable = SisApp.getSubscriptionsService()
            .validReceipt(dto)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onValidateResponse(response) },
                { e -> onValidateError(e) }
            )
        baseActivity.addDisposable(disposable)
    }

    private fun onValidateResponse(response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        // Success shows the completion alert. A server message closes this dialog on confirmation,
        // and a failure with no message falls back to the load error.
        if (response?.isSuccess!!) {
            showPurchaseComplete()
        } else {
            response.resultMessage?.let {
                (activity as BaseActivity).showAlertWithListener(it) { dismiss() }
                return
            }
            showLoadError()
        }
    }

    private fun onValidateError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        // Errors the activity does not handle are only printed. The dialog stays open with loading
        // hidden.
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }

    private fun showPurchaseComplete() {
        (activity as? BaseActivity)?.let { baseActivity ->
            AlertDialogFragment(
                null, baseActivity.getString(R.string.subscriptions_msg_purchase_complete),
                baseActivity.getString(R.string.msg_25)
            ) {
                // The alert was shown with the tag "alert", so it is looked up by that tag and
                // dismissed before this dialog closes and notifies the caller.
                val alertDialogFragment = baseActivity.supportFragmentManager.findFragmentByTag("alert") as? AlertDialogFragment
                alertDialogFragment?.dismiss()
                dismissAndNotify()
            }.show(baseActivity.supportFragmentManager, "alert")
        }
    }
    // Dismisses first and then invokes the callback, so the dialog is already closing when the
    // caller is notified.
    private fun dismissAndNotify() {
        dismiss()
        onDismissCallback?.invoke()
    }

    // ====== 복원 처리 ======

    private fun processRestore2() {
        LogUtil.logDebug("tvRestore clicked.")

        if (billingManager.connectStatus == GooglePlayBillingManager.ConnectStatus.connected) {
            LogUtil.logDebug("processRestore(), billingManager.connectStatus: ${billingManager.connectStatus}")
            // The callback gets the history list or null; null ends the restore without any
            // message. Nothing happens either when the client is not connected.
            billingManager.queryPurchaseHistory { purchaseHistoryRecord ->
                LogUtil.logDebug("processRestore(), purchaseHistoryRecord: $purchaseHistoryRecord")

                if (purchaseHistoryRecord != null) {
                    var subscriptionsVerifyDTO: SubscriptionsVerifyDTO? = null

                    // Each record overwrites the DTO, so only the last record in the list is sent.
                    // An empty list leaves it null and no restore request is made.
                    for (record in purchaseHistoryRecord) {
                        LogUtil.logDebug("processRestore(), purchaseHistoryRecord Data ===================")
                        LogUtil.logDebug("processRestore(), purchaseHistoryRecord in purchaseToken=[${record.purchaseToken}]")
                        LogUtil.logDebug("processRestore(), purchaseHistoryRecord in quantity=[${record.quantity}]")
                        LogUtil.logDebug("processRestore(), purchaseHistoryRecord in developerPayload=[${record.developerPayload}]")
                        LogUtil.logDebug("processRestore(), purchaseHistoryRecord in products=[${record.products}]")

                        // Only the first product id of each record is used.
                        val productId = record.products[0]
                        val purchaseToken = record.purchaseToken

                        subscriptionsVerifyDTO = SubscriptionsVerifyDTO("com.dormetro.android", productId, purchaseToken)
                    }

                    subscriptionsVerifyDTO?.let { requestRestore(it) }
                }
            }
        }
    }

    private fun requestRestore(dto: SubscriptionsVerifyDTO) {
        LogUtil.logDebug("requestRestore, 복원 프로세스 시작")
        (activity as BaseActivity).showLoading()
        lastRequestTime = System.currentTimeMillis()

        val baseActivity = activity as BaseActivity
        val disposable = SisApp.getSubscriptionsService()
            .restore(dto)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onRestoreResponse(response) },
                { e -> onRestoreError(e) }
            )
        baseActivity.addDisposable(disposable)
    }

    private fun onRestoreResponse(response: BaseResponse?) {
        val responseTime = System.currentTimeMillis() - lastRequestTime
        // Same 800 ms minimum as for product info, but here the whole result handling, failures
        // included, waits for the delay.
        val delayMs = if (responseTime < 800L) 800L - responseTime else 100L

        Handler(Looper.getMainLooper()).postDelayed({
            (activity as BaseActivity).hideLoading()

            if (response?.isSuccess!!) {
                val title = response.getResultItem("title") ?: ""
                val msg = response.getResultItem("msg") ?: ""
                val restoreCount = response.getResultItem("code") ?: ""

                // When the code item is missing or empty, confirming the alert closes this dialog
                // and notifies the caller. Otherwise confirming keeps the dialog open.
                if ("" == restoreCount) {
                    (activity as BaseActivity).showAlertWithTitle(msg, title) { onRestoreRetryClick(it) }
                } else {
                    (activity as BaseActivity).showAlertWithTitle(msg, title) { ignoreClick(it) }
                }
            } else {
                response.resultMessage?.let {
                    LogUtil.logDebug("requestRestore, 복원 프로세스 결과 실패, msg : $it")
                    (activity as BaseActivity).showAlertWithListener(it) { onRestoreDismissClick(it) }
                    // Leaves only the posted lambda, so the generic load-error alert below appears
                    // only when there is no server message. That generic alert does not close the
                    // dialog.
                    return@postDelayed
                }

                LogUtil.logDebug("requestRestore, 복원 프로세스 결과 실패")
                (activity as BaseActivity).showAlert(getString(R.string.msg_load_error))
            }
        }, delayMs)
    }

    private fun onRestoreRetryClick(view: View) {
        dismissAndNotify()
    }

    // Unlike the response path, an error hides loading at once, with no minimum delay.
    private fun onRestoreError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }

    private fun onRestoreDismissClick(view: View) {
        dismiss()
    }

    // The overlay shown here is hidden by onStatusResponse in every response case and by
    // onStatusError on failure.
    private fun startPurchase2() {
        (activity as BaseActivity).showLoading()
        checkSubscriptionStatus()
    }

    // ====== 구독 상태 확인 ======

    private fun checkSubscriptionStatus() {
        val baseActivity = activity as BaseActivity
        val disposable = SisApp.getSubscriptionsService()
            .getStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onStatusResponse(response) },
                { e -> onStatusError(e) }
            )
        baseActivity.addDisposable(disposable)
    }

    private fun onStatusResponse(response: BaseResponse?) {
        if (response?.isSuccess!!) {
            // Only the exact value "Y" counts as subscribed. Any other or missing value goes on to
            // the purchase.
            val isSubscribed = response.getResultItem("status") == "Y"
            (activity as BaseActivity).hideLoading()
            if (isSubscribed) {
                (activity as BaseActivity).showAlertWithListener("이미 구독중입니다.") { dismissAndNotify() }
            } else {
                processPurchaseRequest()
            }
        } else {
            (activity as BaseActivity).hideLoading()
            showLoadError()
        }
    }

    private fun onStatusError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }

    // ====== 유틸리티 메서드 ======

    private fun openStore() {
        // The market scheme targets an installed store app. If nothing resolves it, the web
        // listing is tried instead, and a toast is shown only when neither resolves.
        val uri = Uri.parse("market://details?id=com.dormetro.android")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )

        if (goToMarket.resolveActivity((activity as BaseActivity).packageManager) != null) {
            (activity as BaseActivity).startActivity(goToMarket)
        } else {
            val defaultBrowserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.dormetro.android")
            )
            if (defaultBrowserIntent.resolveActivity((activity as BaseActivity).packageManager) != null) {
                (activity as BaseActivity).startActivity(defaultBrowserIntent)
            } else {
                (activity as BaseActivity).showToast("지원할 수 있는 앱이 없습니다.")
            }
        }
    }

    // Shared failure alert; confirming it closes this dialog through onLoadErrorClick.
    private fun showLoadError() {
        (activity as BaseActivity).showAlertWithListener("상품을 로드하지 못했습니다") { onLoadErrorClick(it) }
    }

    private fun onLoadErrorClick(view: View) {
        dismiss()
    }

    private fun openWebPage(url: String) {
        // A blank URL is only logged and opens nothing.
        if (url.isBlank()) {
            LogUtil.logDebug("url invalid")
        } else {
            activity?.let { context ->
                val intent = Intent(activity, WebActivity::class.java)
                val b = Bundle()
                // Opens WebActivity with an empty title, the given URL and the close-type flag set
                // to true.
                b.putString("extra_title", "")
                b.putString("extra_url", url)
                b.putBoolean("extra_close_type", true)
                intent.putExtras(b)
                context.startActivity(intent)
            }
        }
    }
}
