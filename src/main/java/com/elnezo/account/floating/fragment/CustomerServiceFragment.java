/*
 * Shows a customer-service web page inside a fragment, choosing the landscape or portrait address
 * from the current screen orientation and storing it in the shared static URL. onCreateView wires
 * up the views and loads the page when the network is available. Otherwise it shows a no-data
 * panel whose retry button repeats the check after a short delay. showView switches among the
 * progress bar, web view and no-data panel, and page scripts can go back through a JavaScript
 * object named bindPhone.
 */
package com.elnezo.account.floating.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnezo.util.Utils;

/**
 * 客服页面fragment
 */
public class CustomerServiceFragment extends BackHandledFragment {

    /**
     * Static, so the value set by the most recently created instance is shared by every instance;
     * it starts empty and is left unchanged when the orientation is neither landscape nor
     * portrait.
     */
    public static String URL = "";
    /**
     * Address loaded in landscape; the next constant is loaded in portrait.
     */
    public static final String HURL = "http://assistant.example/index.php?c=pay&d=kefuH";
    public static final String SURL = "http://assistant.example/index.php?c=pay&d=kefuS";
    /**
     * 加载页面
     */
    private LinearLayout progressbar;
    private WebView web;
    private LinearLayout ll_no_data;
    private Button no_data_retry;
    private ImageView iv_cancelButton;

    /**
     * Used only to post the delayed retry; it is tied to the thread that creates the fragment, so
     * the posted runnable runs there and may touch the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    @Override
    public View onCreateView (LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        // Layout and view ids are resolved by name at run time through Utils.
        View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_mainweb_landscape"), null);
        progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "progressbar"));
        ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "no_data"));
        no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(), "no_data_retry"));
        no_data_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The progress bar is shown first; 200 ms later the network is rechecked, and the
                // page is reloaded from URL if connected, or the no-data panel is shown again if
                // not.
                showView(true , false , false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            showView(false , true , false);
                            web.loadUrl(URL);
                        } else {
                            showView(false , false , true);
                        }
                    }
                } , 200);

            }
        });
        // URL must be set here, before the first load below and before any retry, because both
        // read it.
        Configuration config = getActivity().getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            URL = HURL;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            URL = SURL;
        }
        web = (WebView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "web"));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError (WebView view , SslErrorHandler handler , SslError error) {
                // Cancelling stops the load on any certificate error instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished (WebView view , String url) {
                super.onPageFinished(view , url);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged (WebView view , int newProgress) {
                super.onProgressChanged(view , newProgress);
                // Switches to the web view once loading reaches 100.
                if (newProgress == 100) {
                    showView(false , true , false);
                }
            }
        });

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.setBackgroundDrawable(getResources().getDrawable(Utils.getDrawable(getActivity().getApplicationContext(), "dialog_bg")));
        // Exposes JSObjectLocal to page scripts as bindPhone; it is reachable only because
        // JavaScript was enabled just above.
        web.addJavascriptInterface(new JSObjectLocal() , "bindPhone");

        iv_cancelButton = (ImageView) view.findViewById(Utils.getId(getActivity().getApplicationContext() , "ib_closebutton2"));
        iv_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The close icon goes back through the activity, the same path the page's
                // returnToUserCenter call takes.
                getActivity().onBackPressed();
            }
        });
        // Initial load: with a connection the web view is shown and loading starts, otherwise only
        // the no-data panel with its retry button is visible.
        if (Utils.isNetworkAvailable(getActivity())) {
            showView(false , true , false);
            web.loadUrl(URL);
        } else {
            showView(false , false , true);
        }
        return view;
    }

    /**
     * Each flag sets one view to VISIBLE or GONE; every call in this class passes exactly one
     * true.
     */
    private void showView (boolean showProgressbar , boolean showWeb , boolean showNonet) {
        progressbar.setVisibility(showProgressbar ? View.VISIBLE : View.GONE);
        web.setVisibility(showWeb ? View.VISIBLE : View.GONE);
        ll_no_data.setVisibility(showNonet ? View.VISIBLE : View.GONE);
    }

    /**
     * Bridge object whose annotated methods page scripts can call.
     */
    private class JSObjectLocal {
        // 返回用户中心（桥方法在后台线程调用，返回操作放到UI线程执行）
        @JavascriptInterface
        public void returnToUserCenter () {
            // The activity is captured once so the posted runnable acts on the same instance.
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    activity.onBackPressed();
                }
            });
        }
    }
}
