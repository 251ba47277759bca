/*
 * Shows a web listing page in a WebView inside a pull-to-refresh layout, reloading it with a
 * cleared cache on pull and when the fragment becomes visible. onViewCreated wires the refresh
 * listener and then configures the WebView. Its client routes link taps: on the newer callback,
 * http(s) links open in a separate WebActivity, while intent:, tel: and mailto: links go to other
 * apps. Load progress drives the host activity's loading indicator and ends the refresh spinner at
 * 100 percent. lastRefreshMillis is shared by the pull handler and the visibility hint, and
 * visibility reloads are limited to one every five minutes.
 */
package com.dormetro.android.ui.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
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
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseActivity
import app.ui.WebViewExtensionsKt.appendUserAgent
import com.dormetro.android.ui.common.WebActivity
import com.dormetro.android.ui.main.view.PlaceSwipeRefreshLayout
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.R
import java.net.URISyntaxException

class PlaceFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Zero means the page has not been loaded yet; onRefresh and setUserVisibleHint are the only
     * writers.
     */
    private var lastRefreshMillis:Long = 0L

    private fun loadHomePage(){
        // Passing true also clears disk cache files, so each reload fetches the page again instead
        // of serving it from the cache.
        requireView().findViewById<WebView>(R.id.webview).clearCache(true)
        requireView().findViewById<WebView>(R.id.webview).loadUrl("https://listings.example")
    }

    private fun setupRefreshLayout(){
        requireView().findViewById<PlaceSwipeRefreshLayout>(R.id.place_refresh_layout).setOnRefreshListener(this)
        requireView().findViewById<PlaceSwipeRefreshLayout>(R.id.place_refresh_layout).setColorSchemeResources(
            R.color.refresh_primary, R.color.refresh_secondary, R.color.refresh_tertiary)
    }

    /**
     * Uses requireView, so it must run from onViewCreated or later.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(){
        requireView().findViewById<WebView>(R.id.webview).apply {

            appendUserAgent(this)
            settings.javaScriptEnabled=true
            settings.textZoom=100
            // Blocks HTTP subresources on HTTPS pages.
            settings.mixedContentMode=WebSettings.MIXED_CONTENT_NEVER_ALLOW

            settings.domStorageEnabled=true
            settings.databaseEnabled=true
            isLongClickable = false

            // consumeLongClick always returns true, which consumes every long press, so the
            // WebView's own long-press handling does not run.
            setOnLongClickListener {
                return@setOnLongClickListener consumeLongClick(it)
            }

            CookieManager.getInstance().run {
                setAcceptCookie(true)
                // Third-party cookies are accepted only for this WebView instance.
                setAcceptThirdPartyCookies(this@apply, true)
            }

            webViewClient=object: WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Skips the activity's loading indicator when a pull-to-refresh is in
                    // progress, because the swipe spinner already shows progress;
                    // onProgressChanged clears both.
                    if(!requireView().findViewById<PlaceSwipeRefreshLayout>(R.id.place_refresh_layout).isRefreshing) {
                        (activity as BaseActivity).showLoading()
                    }
                }

                @SuppressLint("WebViewClientOnReceivedSslError")
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    LogUtil.logDebugWithTag("PlaceFragment", "onReceivedSslError")
                    AlertDialog.Builder(view?.context)
                        .setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n계속 진행하시겠습니까?")
                        .setPositiveButton(R.string.confirm) { _, _ -> handler?.proceed() }
                        .setNegativeButton(R.string.cancel) { _, _ -> handler?.cancel() }
                        .setCancelable(false).create().show()
                    super.onReceivedSslError(view, handler, error)
                }

                @RequiresApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url: String = "${request?.url}"
                    LogUtil.logDebugWithTag("PlaceFragment", "shouldOverrideUrlLoading, url : $url")
                    when {
                        url.startsWith("https:") ||
                                url.startsWith("http:") -> {
                            val intent = Intent(activity, WebActivity::class.java)
                            val bundle = Bundle().apply {
                                putString("extra_title", "")
                                putString("extra_url", url)
                            }
                            intent.putExtras(bundle)
                            startActivity(intent)
                            return true
                        }
                        url.startsWith("intent:") -> {
                            try {
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                restrictToBrowsable(intent)
                                val existPackage = activity?.packageManager
                                    ?.getLaunchIntentForPackage("${intent.getPackage()}")
                                if (existPackage != null) { startActivity(intent) }
                                else if (intent.getPackage() != null) {
                                    val marketIntent = Intent(Intent.ACTION_VIEW)
                                        .apply { data = Uri.parse("market://details?id=" + intent.getPackage()) }
                                    startActivity(marketIntent)
                                }
                            } catch (e: URISyntaxException) {
                                LogUtil.logDebugWithTag("PlaceFragment", "invalid intent url")
                            } catch (e: ActivityNotFoundException) {
                                LogUtil.logDebugWithTag("PlaceFragment", "no activity for intent url")
                            }
                            return true
                        }
                        url.startsWith("tel:") -> {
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

                // The older callback differs from the newer one: http(s) links load in this same
                // WebView. An intent: link returns true only when the package can be launched or
                // an error is caught. Otherwise it falls through to the default handling, with no
                // market fallback.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    LogUtil.logDebugWithTag("PlaceFragment", "shouldOverrideUrlLoading, before.....ver. url : $url")
                    when {
                        url!!.startsWith("https:") ||
                                url.startsWith("http:") -> {
                            view?.loadUrl(url)
                            return true
                        }
                        url.startsWith("intent:") -> {
                            try {
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                restrictToBrowsable(intent)
                                val existPackage = activity?.packageManager
                                    ?.getLaunchIntentForPackage("${intent.getPackage()}")
                                if (existPackage != null) {
                                    startActivity(intent)
                                    return true
                                }
                            } catch (e: URISyntaxException) {
                                LogUtil.logDebugWithTag("PlaceFragment", "invalid intent url")
                                return true
                            } catch (e: ActivityNotFoundException) {
                                LogUtil.logDebugWithTag("PlaceFragment", "no activity for intent url")
                                return true
                            }
                        }
                        url.startsWith("tel:") -> {
                            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                            return true
                        }
                        url.startsWith("mailto:") -> {
                            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                            return true
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }

            webChromeClient=object: WebChromeClient() {

                override fun onJsAlert(view: WebView?,
                                       url: String?,
                                       message: String?,
                                       result: JsResult?): Boolean {
                    LogUtil.logDebugWithTag("PlaceFragment", "onJsAlert")
                    // Blank or null messages go to the default alert handling.
                    if (message != null && !message.isBlank()) {
                        LogUtil.logDebugWithTag("PlaceFragment", "add alertWithDismiss")
                        (activity as BaseActivity).showAlertWithCancel(
                            message, { result?.confirm() }) { result?.confirm() }
                        return true
                    }
                    return super.onJsAlert(view,url,message,result)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    if(newProgress == 100){
                        (activity as? BaseActivity)?.hideLoading()
                        // Uses the nullable fragment view, so a progress callback that arrives
                        // after the view is destroyed does nothing.
                        this@PlaceFragment.view?.findViewById<PlaceSwipeRefreshLayout>(R.id.place_refresh_layout)?.isRefreshing = false
                    }
                }

            }
        }
    }

    private fun consumeLongClick(view: View?) = true

    /**
     * Adding the BROWSABLE category and clearing the component and selector means the parsed
     * intent can only resolve to activities that accept browsable links, never an explicit class
     * named inside the URL.
     */
    private fun restrictToBrowsable(intent: Intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
    }

    override fun onRefresh() {
        LogUtil.logDebugWithTag("PlaceFragment", "onRefresh")
        // A pull always reloads, and it also restarts the five-minute window checked in
        // setUserVisibleHint.
        lastRefreshMillis=System.currentTimeMillis()
        loadHomePage()
    }

    fun scrollPageUp() {
        val webView =
            view?.findViewById<WebView>(R.id.webview)?: return
        val pageUp = true
        // Passing true jumps to the very top of the page rather than moving up by half a page.
        webView.pageUp(pageUp)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_place, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRefreshLayout()
        setupWebView()
    }

    /**
     * A hidden hint does nothing. The first visible hint loads at once because the timestamp is
     * still zero.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser){
            if(lastRefreshMillis != 0L){
                // Example: 200 seconds after the last load, 200 < 300, so the method returns.
                // After 301 seconds, it reloads. Integer division truncates, so 299.9 seconds
                // counts as 299 and still skips.
                val diffTime=System.currentTimeMillis() - lastRefreshMillis
                // reload at most once every five minutes
                if((diffTime /1000)< 300L) return
            }
            lastRefreshMillis = System.currentTimeMillis()
            loadHomePage()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
