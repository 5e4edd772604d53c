/*
 * Shows a web page in a WebView with a close icon, a back icon and a title the page can set. The
 * URL comes from the launching intent and is chosen by the current orientation. The back icon is
 * shown only while the WebView has history to go back to, checked at every page start and finish.
 * A JavaScript object registered as "active" lets the page call setTitle, which is forwarded
 * through a Handler to update the title view on the UI thread.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.util.Utils;

public class EventActivity extends Activity {

    private WebView webView;

    private ImageView iv_close;

    private ImageView iv_back;
    private String contentUrl;
    private TextView tv_title;
    private TextView tv_content;
    private String contentUrlLand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getLayout(this, "activity_event_landscape"));

        tv_title = (TextView)findViewById(Utils.getId(this, "tv_title"));
        iv_back = (ImageView)findViewById(Utils.getId(this, "iv_back"));
        iv_close = (ImageView)findViewById(Utils.getId(this, "iv_close"));
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventActivity.this.finish();
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there is no web history; the icon is hidden in that case
                // anyway.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        // Either extra is null when absent, and that null is what loadUrl then receives.
        if (getIntent() != null) {
            contentUrl = getIntent().getStringExtra("contentUrl");
            contentUrlLand = getIntent().getStringExtra("contentUrlLand");
        }
        webView = (WebView) findViewById(Utils.getId(EventActivity.this, "wv_event"));
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
              if (webView.canGoBack()) {
                  iv_back.setVisibility(View.VISIBLE);
              } else {
                  iv_back.setVisibility(View.GONE);
              }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (webView.canGoBack()) {
                    iv_back.setVisibility(View.VISIBLE);
                } else {
                    iv_back.setVisibility(View.GONE);
                }

            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        Configuration configuration = getResources().getConfiguration();
        // Only landscape and portrait load a page; any other orientation value leaves the WebView
        // empty.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            webView.loadUrl(contentUrlLand);
        }else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            webView.loadUrl(contentUrl);
        }
       // Page scripts reach this object as window.active. Only methods marked @JavascriptInterface
       // are callable from JavaScript, which here is setTitle alone.
       webView.addJavascriptInterface(new JSObjectLocal(), "active");

    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * its messages run on the UI thread, where tv_title may be touched.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String string = (String) msg.obj;
                tv_title.setText(string);
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through web history; only when none is left does the
        // default handling, closing the activity, apply.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
    private class JSObjectLocal{

        /**
         * The WebView calls this on a background thread rather than the UI thread, so the title is
         * passed through the handler instead of being set directly.
         */
        @JavascriptInterface
        public void setTitle(String title){
            Message message = handler.obtainMessage();
            message.obj = title;
            handler.sendMessage(message);
        }

    }
}
