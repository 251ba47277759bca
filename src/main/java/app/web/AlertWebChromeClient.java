/*
 * Routes non-blank JavaScript alerts from a WebView to the hosting BaseActivity's alert dialog,
 * and hides the activity's loading indicator once a page reports full progress.
 */
package app.web;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.base.BaseActivity;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class AlertWebChromeClient extends WebChromeClient {
    private final BaseActivity activity;

    public AlertWebChromeClient(BaseActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Null or blank messages fall back to the default handling; otherwise returning true tells
        // the WebView the app shows the alert.
        if (message != null && !StringsKt.isBlank(message)) {
            // Both the button click and a dismissal confirm the result, so the page's alert call
            // is released either way.
            this.activity.showAlertWithCancel(message, clickedView -> confirmOnClick(result, clickedView), dialog -> confirmOnDismiss(result, dialog));
            return true;
        }
        return super.onJsAlert(view, url, message, result);
    }

    private static final void confirmOnClick(JsResult jsResult, View view) {
        if (jsResult != null) {
            jsResult.confirm();
        }
    }

    private static final void confirmOnDismiss(JsResult jsResult, DialogInterface dialogInterface) {
        if (jsResult != null) {
            jsResult.confirm();
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Partial progress is ignored; WebNavigationClient.onPageStarted shows the indicator again
        // for the next page.
        if (newProgress == 100) {
            this.activity.hideLoading();
        }
    }
}
