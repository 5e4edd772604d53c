/*
 * Shows the coupon list page in a WebView, reusing the pay page layout with its close button
 * hidden. getURL builds an encoded data parameter from the user id, the orientation and SDK info,
 * then loads the page, or shows the no-network panel when that fails. The retry button calls
 * getURL again. Progress callbacks switch between the progress panel, the web view and the
 * no-network panel through showView, and onBackPressed walks back through the WebView history
 * before finishing the activity.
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

public class VoucherFragment extends BackHandledFragment {
	private WebView web;
	private LinearLayout progressbar;
	private LinearLayout ll_no_data;
	private Button no_data_retry;
	private ImageView iv_cancelButton;
	private PayJSObject jsObject;
	/**
	 * The base URL; getURL appends the data and platform parameters to it on every load.
	 */
	private String URL = "https://pay.example/index.php?c=apiGameSdk&d=getCouponList";
	private PreferenceManager preferenceManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_mainweb_landscape"), null);

		progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "progressbar"));
		ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "no_data"));
		no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(), "no_data_retry"));
		no_data_retry.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				getURL();
			}
		});

		web = (WebView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "web"));
		jsObject = new PayJSObject(getActivity());
		preferenceManager = new PreferenceManager(getActivity());

		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
				super.onPageStarted(webView, s, bitmap);
			}

			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});

		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress updates are ignored once the activity is finishing or gone; below 100
				// the progress panel shows, and at 100 the web view or the no-network panel shows
				// depending on connectivity.
				if(getActivity()!=null&&getActivity().isFinishing()==false) {
					if (newProgress != 100) {
						showView(true, false, false);
					} else {
						if (Utils.isNetworkAvailable(getActivity())) {
							showView(false, true, false);
						} else {
							showView(false, false, true);
						}
					}
				}
			}
		});

		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Exposed as pay like on the payment page, but here no handler or game id is given to the
		// object.
		web.addJavascriptInterface(jsObject, "pay");
		iv_cancelButton = (ImageView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_closebutton2"));
		//隐藏关闭按钮
		iv_cancelButton.setVisibility(View.GONE);

		getURL();
		return view;
	}

	private void showView(boolean showProgressbar, boolean showWeb, boolean showNonet) {
		progressbar.setVisibility(showProgressbar ? View.VISIBLE : View.GONE);
		web.setVisibility(showWeb ? View.VISIBLE : View.GONE);
		ll_no_data.setVisibility(showNonet ? View.VISIBLE : View.GONE);
	}

	public void getURL() {
		// The progress panel stays up while the request is built and until loading starts or
		// fails.
		showView(true,false, false);

		String sign = null;
		try {
			JSONObject object = new JSONObject();
			object.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID,getActivity()));
			Configuration config = getActivity().getResources().getConfiguration();
			// Portrait puts the number 1 into the JSON, while landscape and undefined orientations
			// put the string "0", giving for example {"request":{"uid":…,"screen":1},"sdkInfo":…}.
			Object screen;
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				//竖屏
				screen = Integer.valueOf(1);
			}else{
				screen = "0";
			}
			object.put("screen",screen);
			JSONObject mainObject = new JSONObject();
			mainObject.put("request", object);
			mainObject.put("sdkInfo", DataUtils.getSDKInfo(preferenceManager.getGameId(),getActivity().getApplicationContext()));
			// The strCode output is URL-encoded in UTF-8 so it can sit in the query string.
			sign = URLEncoder.encode(DataUtils.strCode(mainObject.toString()), "utf-8");
		} catch (Exception e) {
			// Any failure while building or encoding leaves sign null, which the check below turns
			// into the no-network panel.
			e.printStackTrace();
		}
		// A null or empty sign shows the no-network panel, whose retry button runs getURL again.
		if (!TextUtils.isEmpty(sign)) {
			showView(false,true, false);
			web.loadUrl(URL + "&data=" + sign + "&platform="+ PhoneData.PLATFORM);
		} else {
			showView(false,false, true);
		}
	}

	public void onBackPressed() {
		// Back first steps through the page history, and only finishes the host activity when
		// there is nothing left to go back to.
		if (web != null && web.canGoBack()){
			web.goBack();
		}else {
			getActivity().finish();
		}
	}
}
