/*
 * Appends a fixed app identifier to a WebView's existing user agent, separated by a space; calling
 * it again appends the suffix again.
 */
package app.ui;

import android.webkit.WebSettings;
import android.webkit.WebView;

public abstract class WebViewExtensionsKt {
    public static final void appendUserAgent(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(webView.getSettings().getUserAgentString() + ' ' + getUserAgentSuffix());
    }

    private static final String getUserAgentSuffix() {
        return "SisAndroid/1.8.10 SisApp/1.8.10";
    }
}
