/*
 * Shows a web page in a DWebView with the JsApi bridge attached, taking the URL, orientation and
 * forced-verification flag from the intent. Every link the page follows goes through
 * shouldOverrideUrlLoading. There, http(s) links marked sq_new=1 open another SDK page, links
 * marked sq_out=1 and non-web schemes are handed to other apps, and the rest load in place.
 * In-place loads add a Referer header when the page was opened as the payment page. isGoOutPay
 * records that the user left for another app in a way that should end this page, and onResume then
 * closes it. isForce blocks the back key, and JsApi's close action, until sdkSyncAdult clears it.
 * isForPay and configReferer are static, so they are shared across instances and with JsApi.
 */
package com.lanrato.h5gamessdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrato.h5gamessdk.SQGamesSDK;
import com.lanrato.h5gamessdk.manager.ActivityResultManager;
import com.lanrato.h5gamessdk.utils.util.AndroidBug5497Workaround;
import com.lanrato.h5gamessdk.utils.util.CommonUtils;
import com.lanrato.h5gamessdk.utils.util.Logger;
import com.lanrato.h5gamessdk.utils.util.ResourceMan;
import com.lanrato.h5gamessdk.utils.util.StringVerifyUtil;
import com.lanrato.h5gamessdk.view.SDKProgressDialog;

import java.util.HashMap;
import java.util.Map;

import wendu.dsbridge.DWebView;

public class WebViewActivity extends Activity implements View.OnClickListener, IWebUrl {

    public static final String TAG = "WebViewActivity";

    /** 判断是否是打开支付页面 */
    public static boolean isForPay = false;

    /** 打开支付页面，需要设置refer */
    public static String configReferer = "http://game.sdkvendor.example";

    private DWebView webView;
    private String url = null;
    private String title = "";

    /**
     * Set true when the page hands off to an external app that should end it, either a weixin: or
     * alipay link or a URL marked backclose=1; onResume then closes the page.
     */
    private boolean isGoOutPay = false;

    private SDKProgressDialog sdkProgressDialog;
    private boolean isLandScreen = true;
    // pagestyle=1 竖屏，pagestyle=0 横屏。在webview打开其它网页使用到
    private int pagestyle;

    /** 判断是否强制填写实名认证，强制的话不能直接关闭界面 */
    private boolean isForce = false;

    public WebViewActivity() {
        super();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A missing extra gives -1 and leaves orientation alone; 1 forces portrait and 0 forces
		// landscape, each applied only when the requested orientation differs.
		pagestyle = getIntent().getIntExtra("pagestyle",-1);
		if (pagestyle == 1 && getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if (pagestyle == 0 && getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        setContentView(ResourceMan.getLayoutId(this, "sq_h5_sdk_webview_layout"));

        /** 扭曲输入法弹出-----适配 webview */
        AndroidBug5497Workaround.assistActivity(this);

        // Both extras may be null; a null or empty URL means nothing is loaded.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Defaults to false when absent, so only callers that pass the extra lock the page.
            isForce = bundle.getBoolean("isForce", false);
        }
        webView = (DWebView) findViewById(ResourceMan.getResourceId(this, "sq_h5_sdk_webview"));
        
        /**--------------------判断去到支付页 start------------------**/
        if(!TextUtils.isEmpty(this.url) && this.url.startsWith("https://h5.sdkvendor.example/sdk_pay.html")) {
            // Decided once per onCreate by a prefix match on the starting URL. Because the flag is
            // static, the last page created decides Referer handling for all pages.
            Logger.i("go pay url");
            isForPay = true;
        }else {
            isForPay = false;
        }
        /**---------------------判断去到支付页 end-------------------**/
        sdkProgressDialog = new SDKProgressDialog(WebViewActivity.this);

        sdkProgressDialog.setCancelable(true);
        // Shown before loading starts, and dismissed in onProgressChanged or in close; cancelable
        // lets the user dismiss it early.
        sdkProgressDialog.show();// 先显示，等进度出来之后关闭

        // The bridge gets this activity and view so page script can finish the page, toggle
        // isForce, or reload and clear the view.
        webView.setJavascriptInterface(new JsApi(WebViewActivity.this, webView));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.e("[webview] onReceivedSslError");
                // Any certificate error cancels that load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This older callback only logs; the page stays open.
                handleWebError(errorCode, description);
            }

            public void handleWebError(int errorCode, String description) {
                Logger.e("[webview] onReceivedError, errorCode: " + errorCode
                        + ",description: " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urlStr) {
                // Returning false lets the WebView handle an empty URL itself.
                if (TextUtils.isEmpty(urlStr)) {
                    return false;
                }
                try {
                    if (urlStr.startsWith("http:") || urlStr.startsWith("https:")) {
                        // Example: "?sq_new=1&pagestyle=1&backclose=1" sets isGoOutPay, puts
                        // pagestyle 1 in the bundle, and strips the markers one by one, leaving
                        // "?&&", because only the markers are removed and not their separators.
                        if (urlStr.contains("sq_new=1")) { // 新开
                            isGoOutPay = urlStr.contains("backclose=1");
                            Bundle bundle = new Bundle();
                            /**
                             * 当前webview设置横竖屏和新开webview横竖屏保持一致。
                             */
                            if(urlStr.contains("pagestyle=1")){
                                bundle.putInt("pagestyle",1);
                            }else if(urlStr.contains("pagestyle=0")){
                                bundle.putInt("pagestyle",0);
                            }
                            urlStr = urlStr.replace("sq_new=1", "");
                            urlStr=urlStr.replaceAll("pagestyle=\\d", "");
                            urlStr = urlStr.replace("backclose=1", "");
                            // The SDK context is cast to Activity. If it is not one, the cast
                            // throws, and the outer catch shows a toast and finishes this page.
                            SQGamesSDK.getInstance().sqLoadUrl((Activity) SQGamesSDK.getInstance().getContext(), urlStr, "",bundle);
                            return true;
                        }
                        if (urlStr.contains("sq_out=1")) {
                            Logger.i("[webview] has sq_out=1 , out open,url:" + urlStr);
                            // backclose=1 decides whether this page closes when the user comes
                            // back from the browser.
                            isGoOutPay = urlStr.contains("backclose=1");
                            urlStr = urlStr.replace("sq_out=1", "");
                            urlStr = urlStr.replace("backclose=1", "");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            WebViewActivity.this.startActivity(intent);
                            return true;
                        }
                        /**------------------设置横竖屏-----------------**/
                        if (urlStr.contains("pagestyle=1")) {
                            WebViewActivity.this
                                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (urlStr.contains("pagestyle=0")) {
                            WebViewActivity.this
                                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        /**---------------设置横竖屏 end----------------*/
                        isGoOutPay = false;
                        // The Referer header is only added to loads that pass through this
                        // override, not to the first load in onCreate.
                        if(WebViewActivity.isForPay) {
                            Logger.i("isForPay , referer:" + WebViewActivity.configReferer);
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", WebViewActivity.configReferer);
                            webView.loadUrl(urlStr, extraHeaders);
                        }else {
                            webView.loadUrl(urlStr);
                        }
                        return true;
                    } else if (urlStr.startsWith("weixin:")) {
                        try {
                            // A successful launch marks the page to close on return; a failed
                            // launch shows a toast and closes at once.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            WebViewActivity.this.startActivity(intent);
                            isGoOutPay = true;
                        } catch (Exception e) {
                            CommonUtils.showToast(WebViewActivity.this, "请先安装微信");
                            isGoOutPay = false;
                            close();
                        }
                        return true;
                    } else if (urlStr.startsWith("alipays:") || urlStr.startsWith("alipay:")) {
                        try {
                            // A failed launch only logs and leaves the page open. Returning true
                            // still keeps the WebView from loading the scheme.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            WebViewActivity.this.startActivity(intent);
                            isGoOutPay = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.w("未安装支付宝，使用支付宝web支付");
                        }
                        return true;
                    } else { // 跳转到其它应用
                        try {
                            // Any other scheme is offered to the system; if no app takes it, a
                            // toast names the scheme and the page closes.
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            WebViewActivity.this.startActivity(it);
                            isGoOutPay = false;
                        } catch (Exception e) {
                            CommonUtils.showToast(WebViewActivity.this,
                                    "请安装相关应用 [" + Uri.parse(urlStr).getScheme() + "]");
                            Logger.e("url不能处理，" + urlStr);
                            isGoOutPay = false;
                            close();
                        }
                        return true;
                    }

                } catch (Exception e) {
                    // Any other failure while routing finishes the page without destroying the
                    // view, and returns false.
                    CommonUtils.showToast(WebViewActivity.this, "请检查相关应用是否已经安装");
                    Logger.e("url不能处理，" + urlStr);
                    isGoOutPay = false;
                    finish();
                    return false;
                }

            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Loading counts as done from 80 percent progress on.
                if (sdkProgressDialog != null && newProgress >= 80) {
                    sdkProgressDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        // webview背景透明--dsbridge 方法
        webView.setBackgroundColor(0x00000000);
        // 加载url
        if (!StringVerifyUtil.isEmpty(url)) {
            Logger.d("startWebView url=" + url);
            // The first load sends no extra headers, even for the payment page.
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // While forced, back only shows a toast; otherwise it steps back through page history,
        // then closes the page once no history is left.
        if(isForce) {
            CommonUtils.showToast(this, "请先完成实名认证");
        }else {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                close();
            }
        }
    }

    /**
     * Dismisses the dialog, stops and destroys the view, then finishes; after this the view must
     * not be used again.
     */
    private void close() {
        if (sdkProgressDialog != null) {
            sdkProgressDialog.dismiss();
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the user returns from an external app launched with the close-on-return flag.
        if (isGoOutPay) {
            close();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i("webview onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to the ActivityResultManager singleton.
        ActivityResultManager.getInstance().process(requestCode, resultCode, data);
    }

    /**
     * Read by JsApi to refuse closing while verification is forced.
     */
    public boolean isForce() {
        return isForce;
    }

    /**
     * Called by JsApi once the user is reported as adult.
     */
    public void setForce(boolean force) {
        isForce = force;
    }
}
