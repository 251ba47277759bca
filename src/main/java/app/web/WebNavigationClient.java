/*
 * Decides how URLs requested inside a WebView are handled for a BaseActivity. Web links are loaded
 * back into the same WebView, intent: links start an installed app or fall back to its store
 * listing, tel: opens the dialer and mailto: a mail composer. Both URL callbacks apply the same
 * prefix checks, but only the request-based one goes back first for certain intent hosts. Page
 * starts show the activity's loading indicator, and SSL errors ask the user whether to continue.
 */
package app.web;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dormetro.android.utils.LogUtil;

import java.net.URISyntaxException;

import app.base.BaseActivity;

import com.dormetro.android.R;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class WebNavigationClient extends WebViewClient {
    private final BaseActivity activity;

    public WebNavigationClient(BaseActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.activity.showLoading();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(view != null ? view.getContext() : null);
        alertDialog.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n계속 진행하시겠습니까?");
        alertDialog.setPositiveButton(R.string.confirm, (dialog, which) -> proceedOnClick(handler, dialog, which));
        alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> cancelOnClick(handler, dialog, which));
        // Back and outside taps cannot close this dialog, so it ends only through confirm, which
        // proceeds, or cancel, which cancels the handler.
        alertDialog.setCancelable(false);
        alertDialog.create().show();
        super.onReceivedSslError(view, handler, error);
    }

    private static final void proceedOnClick(SslErrorHandler sslErrorHandler, DialogInterface dialog, int which) {
        if (sslErrorHandler != null) {
            sslErrorHandler.proceed();
        }
    }

    private static final void cancelOnClick(SslErrorHandler sslErrorHandler, DialogInterface dialog, int which) {
        if (sslErrorHandler != null) {
            sslErrorHandler.cancel();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
            // A null request becomes the text "null", which matches none of the prefixes below and
            // reaches the default handling.
            String url = String.valueOf(request != null ? request.getUrl() : null);
            LogUtil.instance.logDebugWithTag("DefaultWebViewClient", "shouldOverrideUrlLoading, url : " + url);
            // Prefix checks are case-sensitive. Web links are loaded into this WebView explicitly,
            // and true keeps the WebView from handling them again.
            if (StringsKt.startsWith(url, "https:", false) || StringsKt.startsWith(url, "http:", false)) {
                if (view != null) {
                    view.loadUrl(url);
                }
                return true;
            }
            if (StringsKt.startsWith(url, "intent:", false)) {
                Intent intent = Intent.parseUri(url, 1);
                // Limited to browsable targets and stripped of any explicit component and
                // selector, so the intent resolves only through intent filters.
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
                String packageName = intent.getPackage();
                if ((packageName != null ? this.activity.getPackageManager().getLaunchIntentForPackage(packageName) : null) != null) {
                    Uri data = intent.getData();
                    // When the intent data's host is "address" or "place", the activity goes back
                    // before the app is started; other hosts start it directly.
                    if (!Intrinsics.areEqual("address", data != null ? data.getHost() : null)) {
                        Uri data2 = intent.getData();
                        if (Intrinsics.areEqual("place", data2 != null ? data2.getHost() : null)) {
                            this.activity.onBackPressed();
                        }
                    } else {
                        this.activity.onBackPressed();
                    }
                    this.activity.startActivity(intent);
                } else if (packageName != null) {
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.setData(Uri.parse("market://details?id=" + packageName));
                    try {
                        this.activity.startActivity(intent2);
                    } catch (ActivityNotFoundException e) {
                        LogUtil.instance.logDebugWithTag("DefaultWebViewClient", "no activity for url : " + url);
                    }
                }
                return true;
            }
            if (StringsKt.startsWith(url, "tel:", false)) {
                // The request's Uri is passed as is; the dialer only fills in the number.
                this.activity.startActivity(new Intent("android.intent.action.DIAL", request != null ? request.getUrl() : null));
                return true;
            }
            if (StringsKt.startsWith(url, "mailto:", false)) {
                this.activity.startActivity(new Intent("android.intent.action.SENDTO", request != null ? request.getUrl() : null));
                return true;
            }
            // Other schemes get WebViewClient's default decision.
            return super.shouldOverrideUrlLoading(view, request);
        } catch (URISyntaxException e) {
            LogUtil.instance.logDebugWithTag("DefaultWebViewClient", "invalid intent url");
            // True stops the WebView from trying to load the malformed intent URI.
            return true;
        }
    }

    /**
     * String-based variant of the callback above; it starts intents without going back first and
     * returns false for unhandled schemes.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            LogUtil.instance.logDebugWithTag("DefaultWebViewClient", "shouldOverrideUrlLoading, before.....ver. url : " + url);
            // A null url throws here instead of being treated as unhandled.
            Intrinsics.checkNotNull(url);
            if (StringsKt.startsWith(url, "https:", false) || StringsKt.startsWith(url, "http:", false)) {
                if (view != null) {
                    view.loadUrl(url);
                }
                return true;
            }
            if (StringsKt.startsWith(url, "intent:", false)) {
                Intent intent = Intent.parseUri(url, 1);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
                String packageName = intent.getPackage();
                if ((packageName != null ? this.activity.getPackageManager().getLaunchIntentForPackage(packageName) : null) != null) {
                    this.activity.startActivity(intent);
                } else if (packageName != null) {
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    try {
                        this.activity.startActivity(intent2);
                    } catch (ActivityNotFoundException e) {
                        LogUtil.instance.logDebugWithTag("DefaultWebViewClient", "no activity for url : " + url);
                    }
                }
                return true;
            }
            if (StringsKt.startsWith(url, "tel:", false)) {
                // No request object exists here, so the Uri is parsed from the string.
                this.activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(url)));
                return true;
            }
            if (StringsKt.startsWith(url, "mailto:", false)) {
                this.activity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse(url)));
                return true;
            }
            // false lets the WebView load the URL itself.
            return false;
        } catch (URISyntaxException e) {
            LogUtil.instance.logDebugWithTag("DefaultWebViewClient", "invalid intent url");
            return true;
        }
    }
}
