package app.cert

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import com.dormetro.android.R
import app.base.BaseActivity
import app.base.BaseFragment2
import app.ui.WebViewExtensionsKt.appendUserAgent
import com.dormetro.android.ui.find.FindIdPwActivity
import com.dormetro.android.ui.find.ResetLockPasscodeActivity
import com.dormetro.android.ui.signup.SignupActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import java.net.URLDecoder

class CertFragment : BaseFragment2() {

    /**
     * Stays -1 when the fragment has no arguments; getInt gives 0 if arguments exist without
     * req_code, and both values map to request type "14".
     */
    private var requestCode: Int = -1

    private fun closeDialog(confirm: Boolean, msg: String, certKind: String)
    {
        dismiss()
    }

    /**
     * Back steps through WebView history first and only closes the dialog once there is none left.
     * The method returns true for every key, so the dialog's default key handling never runs.
     */
    private fun onBackKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent) : Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if ((findCachedView(R.id.authWebView) as WebView).canGoBack()) (findCachedView(R.id.authWebView) as WebView).goBack() else closeDialog(false,"","")
        }

        return true
    }

    private fun onCloseClick(view : View) {
        closeDialog(false, "", "")
    }

    /**
     * Queues the load on the WebView's own message queue, so it runs only after the view is
     * attached and laid out.
     */
    private fun postLoad(viewRoot: View) {
        viewRoot.findViewById<WebView>(R.id.authWebView).post {
            loadCertPage(viewRoot)
        }
    }

    /**
     * The device uuid and request type are passed as extra HTTP headers on this first request.
     */
    private fun loadCertPage(viewRoot: View) {
        val headers = HashMap<String, String>()
        headers["uuid"] = AppPref.getDeviceUuid()
        headers["reqtype"] = getRequestType()

        viewRoot.findViewById<WebView>(R.id.authWebView).loadUrl("https://service.example:8443/web/cert/mobile", headers)
    }

    /**
     * Maps the caller's request code to the type sent in the reqtype header. For example, 1010
     * gives "12", 1020 gives "13" and 2010 gives "11", while 1030 or any other value gives "14".
     */
    private fun getRequestType() : String {
        var reqType = "14"

        when (requestCode) {
            1010 -> {
                reqType = "12"
            }

            1030 -> {
                reqType = "14"
            }

            1020 -> {
                reqType = "13"
            }

            2010 -> {
                reqType = "11"
            }

            else -> {
                reqType = "14"
            }
        }

        return reqType
    }

    // 모바일 본인확인은 webview 사용
    private fun handleUrl(url: String): Boolean {
        // Returning true stops the WebView from handling the link itself, so web links are
        // reloaded here explicitly through the cached WebView. If the view is gone, nothing loads.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            val webView = findCachedView(R.id.authWebView) as WebView?
            webView?.loadUrl(url)
            return true
        }
        // A malformed intent URI is logged and still reported as handled, so the WebView never
        // tries to open it.
        if (url.startsWith("intent:")) {
            val intent = try {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (e: URISyntaxException) {
                LogUtil.logDebugWithTag(TAG, "intent:: invalid uri..")
                return true
            }
            // Clearing the component and selector and adding BROWSABLE limits the launch to what
            // the URI's action, data and package resolve to.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            val scheme = intent.`package`
            // The intent starts only when its package has a launch intent on this device;
            // otherwise the link is just logged.
            if (scheme != null && requireActivity().packageManager.getLaunchIntentForPackage(scheme) != null) {
                // 설치가 되었으면 해당 intent 시작
                requireActivity().startActivity(intent)
            } else {
                LogUtil.logDebugWithTag(TAG, "intent:: no package..")
            }
            return true
        }
        if (url.startsWith("certresult://")) {
            // cert result
            LogUtil.logDebugWithTag(TAG, "cert result : $url")
            var resultType: String? = null
            var errorMsg: String? = null
            var randomKey: String? = null
            var eun: String? = null
            var ebd: String? = null
            var eph: String? = null

            val params = url.substring("certresult://".length).split("&")
            for (param in params) {
                val keyValue = param.split("=")
                if (keyValue[0] == "result_type") {
                    resultType = keyValue[1]
                } else if (keyValue[0] == "error_msg") {
                    errorMsg = keyValue[1]
                } else if (keyValue[0] == "key") {
                    randomKey = keyValue[1]
                } else if (keyValue[0] == "eun") {
                    eun = keyValue[1]
                } else if (keyValue[0] == "ebd") {
                    ebd = keyValue[1]
                } else if (keyValue[0] == "eph") {
                    eph = keyValue[1]
                }
            }

            // Only error_msg is URL-decoded, turning "a%20b" into "a b". The other fields are kept
            // exactly as they appear in the URL.
            try {
                if (errorMsg != null) {
                    errorMsg = URLDecoder.decode(errorMsg, "utf-8")
                }
            } catch (e: UnsupportedEncodingException) {
                // do nothing
            }

            LogUtil.logDebugWithTag(TAG, "errorMsg : $errorMsg")

            val activity = activity

            // Each host activity has its own result-code table. Here R00 first stores the key and
            // the three e-fields, and any unlisted code is treated the same as R03.
            if (activity is SignupActivity) {
                when (resultType) {
                    "R00" -> {
                        AppPref.setCertInfo(
                            randomKey!!,
                            eun!!,
                            ebd!!,
                            eph!!
                        )
                        activity.handleCertResult(0, errorMsg)
                    }

                    "R01" -> {
                        activity.handleCertResult(1, errorMsg)
                    }

                    "R02" -> {
                        activity.handleCertResult(2, errorMsg)
                    }

                    "R03" -> {
                        activity.handleCertResult(3, errorMsg)
                    }

                    "R05" -> {
                        activity.openDormantAccount(randomKey!!)
                    }

                    else -> {
                        activity.handleCertResult(3, errorMsg)
                    }
                }
            } else if (activity is FindIdPwActivity)
            {
                // R01 and R04 share one handler. Unlisted codes get errorMsg, or a fixed fallback
                // message with an error code when no error_msg was sent.
                when (resultType) {
                    "R00" -> {
                        activity.showAuthOutcome(errorMsg)
                    }

                    "R01", "R04" -> {
                        activity.onAuthResult(errorMsg)
                    }

                    "R05" -> {
                        activity.openDormantAccount(randomKey!!)
                    }

                    else -> {
                        activity.onAuthResult(errorMsg ?: "문제가 발생했습니다. 고객센터로 문의해주세요.\n[CODE-A401]")
                    }
                }
            } else if (activity is ResetLockPasscodeActivity) {
                // R04 is handled separately from R01 here. Unlisted codes fall back to the same
                // fixed message used for FindIdPwActivity.
                when (resultType) {
                    "R00" -> {
                        activity.advanceOrFinish()
                    }

                    "R01" -> {
                        activity.showResultText(errorMsg)
                    }

                    "R04" -> {
                        activity.showNoMatch()
                    }

                    else -> {
                        activity.showResultText(errorMsg ?: "문제가 발생했습니다. 고객센터로 문의해주세요.\n[CODE-A401]")
                    }
                }
            }

            // The loading indicator is hidden for every certresult link, including when the host
            // is none of the three activities handled above.
            if (activity != null) {
                (activity as BaseActivity).hideLoading()
            }

            return true
        }

        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val viewRoot = inflater.inflate(R.layout.fragment_cert, container, false)

        if (arguments != null) {
            requestCode = requireArguments().getInt("req_code")
            LogUtil.logDebugWithTag(TAG, "request type : $requestCode")
        }

        // All settings and both clients are attached before the delayed first load below, so the
        // first page already runs with them.
        appendUserAgent(viewRoot.findViewById<WebView>(R.id.authWebView))
        viewRoot.findViewById<WebView>(R.id.authWebView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        viewRoot.findViewById<WebView>(R.id.authWebView).settings.javaScriptEnabled = true
        // Fixing textZoom at 100 keeps the page's text at its own size, whatever the system font
        // scale is.
        viewRoot.findViewById<WebView>(R.id.authWebView).settings.textZoom = 100

        //mixed content mode (https->http)
        LogUtil.logDebugWithTag(TAG, "mixed content. MIXED_CONTENT_NEVER_ALLOW")
        viewRoot.findViewById<WebView>(R.id.authWebView).settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Third-party cookies are accepted for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(viewRoot.findViewById<WebView>(R.id.authWebView), true)

        viewRoot.findViewById<WebView>(R.id.authWebView).webViewClient = object : WebViewClient() {
            // A loading indicator is shown at each page start; onProgressChanged hides it again at
            // 100 percent.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (getActivity() != null) {
                    (getActivity() as BaseActivity).showLoading()
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                LogUtil.logErrorWithTag(TAG, "onReceivedSslError : $error")
                // The default WebViewClient handling cancels the load on an SSL error, so the
                // error is only logged before that.
                super.onReceivedSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // If the request is null, this becomes the string "null", which handleUrl does not
                // match. The WebView then falls back to the default behaviour.
                val url = request?.url.toString()
                LogUtil.logDebugWithTag(TAG, "shouldOverrideUrlLoading(view, request) >> url : $url")

                return handleUrl(url) || super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?){
                // Only main-frame failures are forwarded to the older overload below, so a failed
                // image or script does not end the flow.
                if (request?.isForMainFrame == true && error != null) {
                    onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                LogUtil.logDebugWithTag(TAG, "shouldOverrideUrlLoading(view, url) >> url : $url")
                return (url != null && handleUrl(url)) || super.shouldOverrideUrlLoading(view, url)
            }

            // Any forwarded load error shows a retry message, and dismissing it finishes the host
            // activity.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                LogUtil.logErrorWithTag(TAG, "onReceivedError, errorCode : $errorCode, desc : $description")
                (activity as? BaseActivity)?.showAlertWithListener("잠시 후 다시 시도해주세요.") { (activity as? BaseActivity)?.finish() }
            }
        }

        viewRoot.findViewById<WebView>(R.id.authWebView).setWebChromeClient(object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // A blank message is left to the default handling. Returning false when the
                // fragment is detached also lets the WebView use its own default.
                if (message.isNullOrBlank()) {
                    return super.onJsAlert(view, url, message, result)
                }

                if (activity == null) {
                    return false
                }

                (activity as BaseActivity).showAlertWithCancel(message,
                    {
                        result?.confirm()
                    },
                    {
                        result?.confirm()
                    }
                )

                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress == 100 && getActivity() != null) {
                    (getActivity() as BaseActivity).hideLoading()
                }
            }
        })

        viewRoot.findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
                view -> onCloseClick(view)
        }

        // 작업 후 본인인증 페이지 로드
        Handler(Looper.getMainLooper()).postDelayed(
            { postLoad(viewRoot) }, 800
        )

        return viewRoot
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The cache is emptied so that lookups after the view is recreated do not return views
        // from the destroyed layout.
        clearViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // All key events on the dialog are routed to onBackKey.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            onBackKey(dialog, keyCode, event)
        }

        return dialog
    }

    private val viewCache : MutableMap<Int, View> = LinkedHashMap()
    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * A view is looked up once per id and kept until clearViews. A null result, such as before the
     * view exists, is not cached, so a later call tries the lookup again.
     */
    fun findCachedView(resId: Int) : View? {
        var cache = viewCache[resId]
        if (cache == null) {
            cache = view?.findViewById(resId)
            if (cache != null) {
                viewCache[resId] = cache
            }
        }
        return cache
    }

    companion object {
        private const val TAG = "CertFragment"
    }
}
