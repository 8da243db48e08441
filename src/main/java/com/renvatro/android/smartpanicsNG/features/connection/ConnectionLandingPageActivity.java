/*
 * Opens the landing URL from the extras in a JavaScript-enabled web view. A missing URL loads a
 * blank page.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.BaseActivity;

/** The provider's landing page (extra "landingUrl") in a web view; Back walks its history first. */
public class ConnectionLandingPageActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this web view instead of an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("landingUrl");
        webView.loadUrl(url == null ? "about:blank" : url);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only once the page history is used up.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
