/*
 * Hosts an in-app WebView that loads a URL passed in intent extras, under a toolbar that shows a
 * passed title. onCreate requires extras, picks a close or back icon from extra_close_type, sets
 * the title, and configures the WebView before loading extra_url if present. Back presses step
 * through the WebView history first and fall back to the default behavior; the toolbar home item
 * goes through the same path.
 */
package com.dormetro.android.ui.common;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dormetro.android.R;

import app.base.BaseActivity;
import app.ui.WebViewExtensionsKt;
import app.web.AlertWebChromeClient;
import app.web.WebNavigationClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 앱 내 인앱 브라우저(WebView) 화면.
 *
 * <p><b>기능:</b><br>
 * — Extra로 전달받은 URL·제목으로 페이지 로드<br>
 * — JavaScript·DOM Storage·쿠키 허용, 서드파티 쿠키 포함<br>
 * — 롱클릭 비활성화<br>
 * — 백 버튼: Web 히스토리 뒤로 → 없으면 기본 동작</p>
 */
public final class WebActivity extends BaseActivity {
    public static final WebActivityCompanion Companion = new WebActivityCompanion();
    /**
     * Lazy id-to-view cache used by findCachedView, so the repeated webview lookups below resolve
     * once.
     */
    public Map viewCache = new LinkedHashMap<>();

    @Override
    public void onBackPressed() {
        // History is checked on each press, so several back presses walk back one page each until
        // none is left.
        if (((WebView) findCachedView(R.id.webview)).canGoBack()) {
            ((WebView) findCachedView(R.id.webview)).goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // Extras are read again for each value, and each requireNonNull throws if the activity was
        // started without extras.
        Bundle extras = this.getIntent().getExtras();
        Objects.requireNonNull(extras);
        // Missing extra_close_type defaults to false, which gives the back icon.
        if (extras.getBoolean("extra_close_type", false)) {
            final Toolbar toolbar = (Toolbar) this.findCachedView(R.id.toolbar);
            setupToolbar(toolbar, R.drawable.ic_close);
        } else {
            final Toolbar toolbar = (Toolbar) this.findCachedView(R.id.toolbar);
            setupToolbar(toolbar, R.drawable.ic_back);
        }

        extras = this.getIntent().getExtras();
        Objects.requireNonNull(extras);
        final String title = extras.getString("extra_title");
        final TextView tvTitle = (TextView) this.findCachedView(R.id.tv_title);
        tvTitle.setText(title);

        this.setupWebView();

        extras = this.getIntent().getExtras();
        Objects.requireNonNull(extras);
        final String url = extras.getString("extra_url");
        // When extra_url is null nothing is loaded, and the WebView stays empty.
        if (url != null) {
            this.loadPage(url);
        }

        this.setupInsets();
    }

    private void loadPage(String url) {
        ((WebView) this.findCachedView(R.id.webview)).loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called before loadPage so the settings and clients apply to the first load. Text zoom 100
     * ignores the system font scale, and mixed content is never allowed.
     */
    private void setupWebView() {
        final WebView webview = (WebView) this.findCachedView(R.id.webview);
        WebViewExtensionsKt.appendUserAgent(webview);

        ((WebView) this.findCachedView(R.id.webview)).getSettings().setJavaScriptEnabled(true);
        ((WebView) this.findCachedView(R.id.webview)).getSettings().setTextZoom(100);
        ((WebView) this.findCachedView(R.id.webview)).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ((WebView) this.findCachedView(R.id.webview)).getSettings().setDomStorageEnabled(true);
        ((WebView) this.findCachedView(R.id.webview)).getSettings().setDatabaseEnabled(true);

        ((WebView) this.findCachedView(R.id.webview)).setLongClickable(false);
        ((WebView) this.findCachedView(R.id.webview)).setOnLongClickListener(WebActivity::consumeLongClick);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so the instance is passed; first-party
        // cookies are enabled globally on the line before.
        cookieManager.setAcceptThirdPartyCookies((WebView) this.findCachedView(R.id.webview), true);

        ((WebView) this.findCachedView(R.id.webview)).setWebViewClient(new WebNavigationClient(this));
        ((WebView) this.findCachedView(R.id.webview)).setWebChromeClient(new AlertWebChromeClient(this));
    }

    /** 롱클릭 이벤트를 소비한다. */
    private static boolean consumeLongClick(View it) {
        return true;
    }

    /**
     * 조회한 뷰를 캐시하여 반환한다.
     */
    public View findCachedView(int id) {
        Map viewCache = this.viewCache;
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    public static final class WebActivityCompanion {
        private WebActivityCompanion() {
        }
    }
}
