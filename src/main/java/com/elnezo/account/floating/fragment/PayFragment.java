/*
 * Shows a payment page in a WebView inside the floating account screen, with a progress panel, the
 * web view and a no-network panel, of which every showView call here makes just one visible.
 * onCreateView picks the page URL from the screen orientation, wires the WebView clients and a
 * JavaScript object exposed as pay, then loads the page or shows the no-network panel. Load errors
 * and union pay results arriving through EventBus become messages on mHandler, which reloads the
 * page or shows the no-network panel. EventBus registration spans onAttach to onDetach, and
 * onPause with onResume can close the activity after the user leaves a page whose URL contains wx.
 */
package com.elnezo.account.floating.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.event.UnionPayFinishEvent;
import com.elnezo.http.PhoneData;
import com.elnezo.util.Utils;
import com.drareria.pay.PayJSObject;

import de.greenrobot.event.EventBus;

public class PayFragment extends BackHandledFragment {
	private WebView web;
	private LinearLayout progressbar;
	private LinearLayout ll_no_data;
	private Button no_data_retry;
	private ImageView iv_cancelButton;
	private PayJSObject jsObject;
	/**
	 * Static, so it is shared by every instance; onCreateView rebuilds it from HURL or SURL before
	 * each use, and the retry button and mHandler reload whatever value it holds.
	 */
	public static String URL = "";
	public static final String HURL = "https://pay.example/index.php?c=pay&d=buyCoin&screenType=h";
	public static final String SURL = "https://pay.example/index.php?c=pay&d=buyCoin&screenType=s";

	private boolean shouldShowDialog = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout and every view id are looked up by resource name through Utils rather than
		// through generated R constants.
		View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_mainweb_landscape"), null);
		Configuration config = getActivity().getResources().getConfiguration();
		// Landscape selects HURL and portrait selects SURL, and the two differ only in screenType
		// h versus s.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			URL = HURL;
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			URL = SURL;
		}
		// The page is told the SDK version code and the OS API level; on an API 23 device, for
		// example, the URL ends with "&sysver=23".
		URL += "&sdkver=" + PhoneData.SDKVERSIONCODE + "&sysver=" + Build.VERSION.SDK_INT;

		progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "progressbar"));
		ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "no_data"));
		no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(), "no_data_retry"));
		no_data_retry.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// The progress panel is shown first, and the network check runs 200 ms later on
				// mHandler, so a tap always gives visible feedback before the page loads or the
				// no-network panel returns.
				showView(true, false, false);
				mHandler.postDelayed(new Runnable() {

					@Override public void run() {
						if (Utils.isNetworkAvailable(getActivity())) {
							showView(false,true,false);
							web.loadUrl(URL);
						} else {
							showView(false,false,true);
						}
					}
				}, 200);

			}
		});

		web = (WebView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "web"));
		// The JS object gets the handler and the game id before addJavascriptInterface exposes it
		// to the page.
		jsObject = new PayJSObject(getActivity());
		jsObject.setHandler(mHandler);
		jsObject.setGameId(new PreferenceManager(getActivity()).getGameId());
		jsObject.holdBack();

		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// What 10 makes the handler show the no-data panel.
				Message message=mHandler.obtainMessage();
				message.what=10;
				mHandler.sendMessage(message);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {

				boolean flag = false;
				// 微信支付链接交给微信客户端处理
				if (url.startsWith("weixin")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(getActivity(), "请安装微信",
								Toast.LENGTH_SHORT).show();
						getActivity().finish();
					}
					// Returning true stops the WebView from trying to load the weixin URL itself.
					flag = true;
				} else {
					flag = super.shouldOverrideUrlLoading(webView, url);
				}

				return flag;
			}

			@Override
			public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
				super.onPageStarted(webView, s, bitmap);
			}
		});

		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress callbacks can still arrive while the activity is finishing or after the
				// fragment has lost it, so they are ignored then.
				if(getActivity()!=null&&getActivity().isFinishing()==false) {
					// Any progress below 100 shows the progress panel; at 100 the web view
					// appears, or the no-network panel if connectivity is gone.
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

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				// A request for a new window is routed back into this same web view, so pages the
				// script opens stay inside the fragment.
				transport.setWebView(web);
				resultMsg.sendToTarget();
				return true;
			}

		});

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setSupportZoom(false);
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);

		web.addJavascriptInterface(jsObject, "pay");
		iv_cancelButton = (ImageView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_closebutton2"));
		iv_cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// The close button defers to the activity's back handling rather than closing the
				// fragment directly.
				getActivity().onBackPressed();

			}
		});

		if (Utils.isNetworkAvailable(getActivity())){
			showView(false, true, false);
			web.loadUrl(URL);}
		else {
			showView(false,false,true);}
		return view;
	}

	private void showView(boolean showProgressbar, boolean showWeb, boolean showNonet) {
		// Guards against handler messages and delayed runnables that arrive after the fragment is
		// detached.
		if (isAdded()){
		progressbar.setVisibility(showProgressbar ? View.VISIBLE : View.GONE);
		web.setVisibility(showWeb ? View.VISIBLE : View.GONE);
		ll_no_data.setVisibility(showNonet ? View.VISIBLE : View.GONE);}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A load error (what 10, from onReceivedError) shows the no-data panel, whose retry
			// button loads again. For any other message both branches act the same: reload URL
			// when the network is up, otherwise show the no-data panel. Their senders are
			// UnionPayFinishEvent and the JS object, with what set to the pay result.
			if (msg.what == 10) {
				showView(false,false,true);
			} else if (msg.what != 1) {
				if (Utils.isNetworkAvailable(getActivity())) {
					showView(false,true,false);
					web.loadUrl(URL);
				} else {
					showView(false,false,true);				}
			} else if(msg.what==1){
				if (Utils.isNetworkAvailable(getActivity())) {
					showView(false,true,false);
					web.loadUrl(URL);
				} else {
					showView(false,false,true);				}
}

		}
	};

	/**
	 * EventBus calls this on the main thread. A result of 1 first records unionpaysdk as the last
	 * pay type and asks for the coin count. Every result is then forwarded as msg.what, so a
	 * result of 10 would show the no-network panel rather than reload.
	 */
	public void onEventMainThread(UnionPayFinishEvent event){
		if(mHandler!= null){
			if(event.result==1){
				jsObject.setLastPayType("unionpaysdk");
				jsObject.GetCoinNum();
			}
			Message ms = mHandler.obtainMessage();
			ms.what = event.result;
			mHandler.sendMessage(ms);
		} else {
			Log.i("2345","handler为null");
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Set in onPause and read in onResume; nothing in this class resets it to false.
	 */
	boolean backFinish = false;

	@Override
	public void onPause() {
		super.onPause();
		if (web != null) {
			String currentUrl = web.getUrl();
			// Any current URL containing wx anywhere counts, not only a host or a scheme.
			if (!TextUtils.isEmpty(currentUrl) && (currentUrl.contains("wx"))){
				backFinish = true;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (backFinish) {
			// Only below KITKAT (API 19) does returning to this screen finish the activity; on
			// newer devices the page stays.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}
	}

}
