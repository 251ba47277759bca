/*
 * Shows the user's subscription details. Once the view exists it asks the subscriptions service
 * for them on an IO thread and handles the reply on the main thread. A failed reply hides the
 * loading indicator and shows an alert. A successful one is held back so the indicator stays up
 * for at least 800 ms, then bound into the text views, with a store link and a bulleted notice
 * chosen by platform. Views are found through a per-fragment id cache that is emptied when the
 * view is destroyed, and any delayed post still pending is dropped at that point too.
 */
package app.bookmark

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.enumtype.SubscriptionsPlatform
import com.dormetro.android.network.data.response.SubscriptionDetailResponse
import com.dormetro.android.ui.setting.SettingActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SubscriptionFragment : BaseFragment() {

    /**
     * Link opened by the detail-link text; it is set only by bindDetail and stays null until a
     * detail with a link arrives, so a tap before that does nothing.
     */
    private var storeLink: String? = null
    /**
     * Wall-clock start of the latest request, read by onSuccessResponse to work out how long the
     * indicator has already been shown.
     */
    private var requestStartTime: Long = 0
    /**
     * Main-looper handler that carries the delayed showDetail post; its queue is cleared in
     * onDestroyView.
     */
    private val detailHandler = Handler(Looper.getMainLooper())

    private fun setupViews(){
        (activity as SettingActivity).setToolbarTitleText(getString(R.string.setting_item_subscriptions))
        getCachedView<TextView>(R.id.tv_detail_link).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        getCachedView<TextView>(R.id.tv_detail_link).setOnClickListener { openStoreLink(it) }
    }

    private fun openStoreLink(view: View) {
        if (storeLink != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)))
        }
    }

    private fun requestDetail(){
        val baseActivity = activity as BaseActivity
        baseActivity.showLoading()
        requestStartTime = System.currentTimeMillis()

        // The subscription is registered with the activity's disposables, so its lifetime follows
        // the activity rather than this fragment's view.
        val disposable = SisApp.getSubscriptionsService().detail
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onSuccessResponse(it)
            }, {
                onErrorResponse(it)
            })
        baseActivity.addDisposable(disposable)
    }

    private fun onSuccessResponse(response: SubscriptionDetailResponse){
        // Keep the loading indicator up for at least 800 ms
        val loadingTime = System.currentTimeMillis() - requestStartTime
        // Example: a reply after 300 ms waits 500 ms more, while a reply after 1200 ms waits a
        // fixed 100 ms.
        val remainTime = if (loadingTime < 800L) 800L - loadingTime else 100L

        // A failed reply skips the delay: the indicator is hidden at once and the server's message
        // is shown, or the generic load error if there is none.
        if (!response.isSuccess!!) {
            val baseActivity = activity as BaseActivity
            baseActivity.hideLoading()

            val message = response.resultMessage
            if (message != null) {
                baseActivity.showAlert(message)
            } else {
                baseActivity.showAlert(getString(R.string.msg_load_error))
            }

            return
        }

        detailHandler.postDelayed({
            showDetail(response)
        }, remainTime)
    }

    private fun showDetail(response: SubscriptionDetailResponse) {
        (activity as BaseActivity).hideLoading()

        bindDetail(response)

    }

    /**
     * Errors that the activity's handleError does not take are only printed.
     */
    private fun onErrorResponse(error: Throwable){
        val baseActivity = activity as BaseActivity
        baseActivity.hideLoading()

        if (!baseActivity.handleError(error)){
            error.printStackTrace()
        }
    }

    private fun bindDetail(detail: SubscriptionDetailResponse){
        getCachedView<TextView>(R.id.tv_detail_title).text = detail.productName

        // 상태
        getCachedView<TextView>(R.id.tv_detail_status).text = detail.status

        // 결제상태
        getCachedView<TextView>(R.id.tv_detail_payment).text = detail.paymentName

        // 구독해지
        if (detail.storeLink == null) {
            // A null link hides the text and clears storeLink, so a tap opens nothing.
            getCachedView<TextView>(R.id.tv_detail_link).visibility = View.GONE
            storeLink = null
        } else if (detail.storeLink!!.isNotEmpty()) {
            getCachedView<TextView>(R.id.tv_detail_link).visibility = View.VISIBLE
            storeLink = detail.storeLink
        }

        // 안내사항
        detail.store?.let {
            // For SIS the notice title and body are hidden but keep their space (INVISIBLE, not
            // GONE); every other platform gets a notice, and a null store leaves the notice views
            // untouched.
            when (it) {
                SubscriptionsPlatform.SIS -> {
                    getCachedView<TextView>(R.id.tv_notice_title).visibility = View.INVISIBLE
                    getCachedView<TextView>(R.id.tv_notice_detail).visibility = View.INVISIBLE
                }
                else -> {
                    showNotice(it)
                }
            }
        }
    }

    private fun showNotice(store: SubscriptionsPlatform) {
        // Google Play gets its own five notice lines; any other non-SIS platform gets the App
        // Store set.
        val noticeText =  if (store == SubscriptionsPlatform.GOOGLE) arrayOf(
            "구독 해지는 결제한 플랫폼(구글플레이)에서 직접 해지를 신청해야 합니다.",
            "결제금액 확인 및 환불은 결제한 플랫폼(구글플레이)을 통해 가능합니다.",
            "결제내역 및 환불 관련 문의는 아래 플랫폼으로 문의해 주세요.\n- 구글플레이 고객센터(support.google.com/googleplay)",
            "구독은 해지하기 전까지 자동으로 갱신되며, 구독 해지를 원하는 경우 결제 예정일 24시간 전에 해지를 신청해야 합니다.",
            "구독 해지 예약 시 다음 결제일까지 상품 이용이 가능합니다."
        ) else arrayOf(
            "구독 해지는 결제한 플랫폼(앱스토어)에서 직접 해지를 신청해야 합니다.",
            "결제금액 확인 및 환불은 결제한 플랫폼(앱스토어)을 통해 가능합니다.",
            "결제내역 및 환불 관련 문의는 아래 플랫폼으로 문의해 주세요.\n- 앱스토어 고객센터(080-333-4000)",
            "구독은 해지하기 전까지 자동으로 갱신되며, 구독 해지를 원하는 경우 결제 예정일 24시간 전에 해지를 신청해야 합니다.",
            "구독 해지 예약 시 다음 결제일까지 상품 이용이 가능합니다."
        )

        val bulletMargin = resources.getDimensionPixelSize(R.dimen.space08)
        val builder = SpannableStringBuilder()
        // Each line is appended with a trailing newline, and a BulletSpan covers it from its start
        // through that newline, so every line becomes one bulleted paragraph.
        for (text in noticeText) {
            val bulletSpan = BulletSpan(bulletMargin)
            val spanStart = builder.length
            builder.append(text+"\n")
            val spanEnd = builder.length
            builder.setSpan(bulletSpan,spanStart, spanEnd,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        getCachedView<TextView>(R.id.tv_notice_detail).text = builder
        // Makes the title visible again after a SIS bind may have hidden it.
        getCachedView<TextView>(R.id.tv_notice_title).visibility = View.VISIBLE
    }

    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Returns the view for the id, searching the current view on first use and caching what it
     * finds; a miss, or a fragment with no view, is not cached, so the next call searches again.
     */
    fun <T : View> getCachedView(@IdRes resourceId: Int): T {
        var cachedView = viewCache[resourceId]
        if (cachedView == null) {
            cachedView = view?.findViewById(resourceId)
            if (cachedView != null) {
                viewCache[resourceId] = cachedView
            }
        }
        return cachedView as T
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fmt_bookmark_subscription, container, false)
    }

    override fun onDestroyView() {
        // Drops a pending showDetail so it cannot run against the destroyed view, and hides the
        // indicator in case the request was still in flight; the safe cast tolerates a missing
        // activity.
        detailHandler.removeCallbacksAndMessages(null)
        (activity as? BaseActivity)?.hideLoading()
        super.onDestroyView()

        // Cached views belong to the destroyed view tree, so the cache is emptied before any new
        // view is created.
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are wired before the request starts.
        setupViews()
        requestDetail()
    }
}
