/*
 * Hosts a WebView inside SettingActivity that shows an FAQ page and keeps http and https
 * navigation inside it. onViewCreated sets the toolbar title, calls setupWebView to install
 * settings and clients, then loads the page, so the clients are in place before the first request.
 * The WebViewClient shows the activity's loading indicator when a page starts and routes intent,
 * tel and mailto links to other apps. The WebChromeClient hides the indicator at full progress and
 * shows page alerts as an app dialog. The code casts the host activity to SettingActivity
 * throughout, so it assumes that host.
 */
package app.bookmark

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.base.BaseFragment
import app.dialog.AlertWithCancelFragment
import app.ui.appendUserAgent
import com.dormetro.android.R
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import java.net.URISyntaxException
class FaqFragment : BaseFragment() {

    private var items = mutableListOf<Any>()

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        requireView().findViewById<WebView>(R.id.webview).appendUserAgent()
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        // A value of 100 fixes page text at its own size, so the system font scale does not
        // enlarge it.
        requireView().findViewById<WebView>(R.id.webview).settings.textZoom = 100
        // An https page may not load http subresources under this mode; they are blocked.
        requireView().findViewById<WebView>(R.id.webview).settings.mixedContentMode =
            WebSettings.MIXED_CONTENT_NEVER_ALLOW
        requireView().findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.webview).settings.databaseEnabled = true

        requireView().findViewById<WebView>(R.id.webview).isLongClickable = false
        // Returning true consumes the long press, so the WebView starts no text selection or
        // context menu.
        requireView().findViewById<WebView>(R.id.webview).setOnLongClickListener {
            true
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled only for this WebView instance, while accepting cookies
        // at all is set on the shared CookieManager.
        cookieManager.setAcceptThirdPartyCookies(requireView().findViewById<WebView>(R.id.webview), true)

        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                (activity as SettingActivity).showLoading()
            }

            // Shows a non-cancelable dialog asking whether to continue despite the untrusted
            // certificate; accept calls proceed and reject calls cancel on the handler.
            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                AlertDialog.Builder(view?.context).setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n계속 진행하시겠습니까?")
                    .setPositiveButton(
                        R.string.accept
                    ) { dialog, which ->
                        handler?.proceed()
                    }
                    .setNegativeButton(
                        R.string.reject
                    ) { dialog, which ->
                        handler?.cancel()
                    }
                    .setCancelable(false)
                    .create()
                    .show()
                super.onReceivedSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request gives the string "null", which matches no prefix below and falls
                // through to the default handling.
                val url = request?.url.toString()

                LogUtil.logDebugWithTag("FaqFragment", "shouldOverrideUrlLoading, url : $url")

                when {
                    url.startsWith("https:") || url.startsWith("http:") -> {
                        // Web links load in this same view, and returning true stops the WebView
                        // from also handling them, so navigation stays inside the fragment.
                        view?.loadUrl(url)
                        return true
                    }
                    url.startsWith("intent:") -> {
                        try {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing the component and selector means only the intent's action,
                            // data and categories choose the target, not a class named in the
                            // link.
                            intent.component = null
                            intent.selector = null
                            val packageName = intent.getPackage()
                            if (packageName == null || activity?.packageManager?.getLaunchIntentForPackage(packageName) != null) {
                                startActivity(intent)
                            } else {
                                val marketIntent = Intent(Intent.ACTION_VIEW)
                                marketIntent.data = Uri.parse("market://details?id=" + packageName)
                                startActivity(marketIntent)
                            }
                        } catch (e: URISyntaxException) {
                            LogUtil.logDebugWithTag("FaqFragment", "invalid intent url")
                        } catch (e: ActivityNotFoundException) {
                            LogUtil.logDebugWithTag("FaqFragment", "no activity for url : $url")
                        }
                        // True is returned even when parsing or launching fails, so the WebView
                        // never tries to load the intent URL as a page.
                        return true
                    }
                    url.startsWith("tel:") -> {
                        // ACTION_DIAL only fills the dialer with the number; it does not place the
                        // call.
                        startActivity(Intent(Intent.ACTION_DIAL, request?.url))
                        return true
                    }
                    url.startsWith("mailto:") -> {
                        startActivity(Intent(Intent.ACTION_SENDTO, request?.url))
                        return true
                    }
                }

                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        requireView().findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // A blank message falls back to the default alert handling. Otherwise both the
                // button click and a cancel confirm the JsResult, so the page's alert call returns
                // either way.
                if (!message.isNullOrBlank()) {
                    showAlertDialog(message, { result?.confirm() }) {
                        result?.confirm()
                    }
                    return true
                }
                return super.onJsAlert(view, url, message, result)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Loading stays visible until progress reaches 100, and the activity check skips
                // hiding it when the fragment is detached or the activity is finishing.
                if (newProgress == 100 && activity != null && !(activity as SettingActivity).isFinishing) {
                    (activity as SettingActivity).hideLoading()
                }
            }
        }
    }

    fun showAlertDialog(msg: String, onClickListener: View.OnClickListener, onCancelListener: DialogInterface.OnCancelListener) {
        // The click listener is wrapped so the dialog is dismissed before the caller's listener
        // runs; the cancel listener is passed through unchanged.
        AlertWithCancelFragment("", msg, {
            dismissAlertAndClick(it, onClickListener)
        }, onCancelListener).show((activity as SettingActivity).supportFragmentManager, "alert")
    }

    private fun dismissAlertAndClick(view: View, onClickListener: View.OnClickListener) {
        // Finds the dialog by the same "alert" tag that showAlertDialog used when showing it.
        val alert = (activity as SettingActivity).supportFragmentManager.findFragmentByTag("alert") as? AlertWithCancelFragment
        alert?.dismiss()
        onClickListener.onClick(view)
    }

    /**
     * Returns true when it stepped back in the WebView's history, and false when there is no
     * earlier page to go back to.
     */
    fun webViewGoBack(): Boolean {
        return if (requireView().findViewById<WebView>(R.id.webview).canGoBack()) {
            requireView().findViewById<WebView>(R.id.webview).goBack()
            true
        } else {
            false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_faq, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as SettingActivity).setToolbarTitleText(getString(R.string.setting_item_faq))

        setupWebView()

        requireView().findViewById<WebView>(R.id.webview).loadUrl("https://help.example/faq")
    }
}
