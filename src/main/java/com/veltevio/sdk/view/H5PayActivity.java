/*
 * Activity whose whole screen is a WebView with JavaScript enabled, pointed at a URL from its
 * intent.
 */
package com.veltevio.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 服务端要求H5支付时打开的页面, 地址在 INTENT_KEY_URL
 */
public class H5PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The extra is read without a fallback, so the starting intent must carry it.
        webView.loadUrl(getIntent().getStringExtra("INTENT_KEY_URL"));
    }
}
