/*
 * Shows a list of pay activities in a web page whose address carries an encoded request describing
 * the current user, the screen orientation and the SDK. onCreateView wires up the views, registers
 * a PayJSObject bridge named pay, hides the close icon and calls getActURL, which builds and
 * encodes that request and loads the page. The retry button calls getActURL again. The
 * WebChromeClient switches among the progress bar, web view and no-data panel as loading
 * progresses, and checks the network when loading completes.
 */
package com.elnezo.account.floating.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.Account;
import com.elnezo.http.DataUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.util.Utils;
import com.drareria.pay.PayJSObject;

import java.net.URLEncoder;

import org.json.JSONObject;

public class EventFragment extends BackHandledFragment {

    /**
     * Base address that already holds a query string, so getActURL appends its data and platform
     * parameters with "&".
     */
    private String URL = "https://assistant.example/index.php?c=apiGameSdk&d=getPayActivityList";
    private WebView web;
    private PayJSObject jsObject;
    private PreferenceManager preferenceManager;
    private ImageView iv_cancelButton;
    private LinearLayout progressbar;
    private LinearLayout ll_no_data;
    private Button no_data_retry;

    @Override
    public View onCreateView (LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_mainweb_landscape"), null);
        progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "progressbar"));
        ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "no_data"));
        no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(), "no_data_retry"));
        no_data_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Retry rebuilds the whole request rather than reloading the last address.
                getActURL();
            }
        });
        web = (WebView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "web"));
        // preferenceManager, created next, must exist before getActURL reads the game id from it.
        jsObject = new PayJSObject(getActivity());
        preferenceManager  = new PreferenceManager(getActivity());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError (WebView view , SslErrorHandler handler , SslError error) {
                // Cancelling stops the load on any certificate error instead of proceeding.
                handler.cancel();

            }

            @Override
            public void onReceivedError (WebView view , int errorCode , String description , String failingUrl) {
                super.onReceivedError(view , errorCode , description , failingUrl);
            }

            @Override
            public void onPageStarted (WebView view , String url , Bitmap favicon) {
                super.onPageStarted(view , url , favicon);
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
                // Progress callbacks can still arrive after the fragment is detached or the
                // activity is closing; returning early avoids touching a gone activity and its
                // views.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Example: progress 40 shows only the progress bar; progress 100 shows the web
                // view if the network is up, or the no-data panel if not.
                if (newProgress != 100) {
                    showView(true , false , false);
                } else {
                    if (Utils.isNetworkAvailable(getActivity())) {
                        showView(false , true , false);
                    } else {
                        showView(false , false , true);
                    }
                }
            }
        });

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.addJavascriptInterface(jsObject , "pay");
        iv_cancelButton = (ImageView) view.findViewById(Utils.getId(getActivity().getApplicationContext() , "ib_closebutton2"));
        // The close icon is hidden in this fragment.
        iv_cancelButton.setVisibility(View.GONE);

        getActURL();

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

    public void getActURL () {
        // The progress bar stays visible while the request is assembled.
        showView(true , false , false);
        JSONObject object;
        String datas = null;
        try {
            object = new JSONObject();
            // uid is read from the existing Account instance.
            object.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID,getActivity()));

            // screen is the number 1 in portrait and the string "0" in any other orientation.
            object.put("screen",
                    getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : "0");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("request" , object);
            jsonObject.put("sdkInfo" , DataUtils.getSDKInfo(preferenceManager.getGameId(), getActivity().getApplicationContext()));
            // The JSON is passed through DataUtils.strCode and then URL-encoded as UTF-8, so it
            // can travel as a single query value.
            datas = URLEncoder.encode(DataUtils.strCode(jsonObject.toString()) , "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(datas)) {
            showView(false , true , false);
            // The loaded address is URL + "&data=" + the encoded request + "&platform=" +
            // PhoneData.PLATFORM.
            web.loadUrl(URL + "&data=" + datas + "&platform=" + PhoneData.PLATFORM);

        } else {
                showView(false , false , true);
        }
    }

}
