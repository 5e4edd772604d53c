/*
 * Hosts the payment web page in a WebView, picks the landscape or portrait page from the current
 * orientation, and exposes a PayJSObject to page script as "pay". Results reach mHandler from the
 * script object or from onActivityResult. A failure reloads the page and then calls its popFail().
 * A success follows a callback-URL cookie, closes the page, or asks for phone binding. Every
 * finish wakes the PayClient thread waiting on sLock, which then reads the outcome from the shared
 * PayClient.payResult.
 */
package com.drareria.pay;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.http.PhoneData;
import com.elnezo.util.NetActionController;
import com.elnezo.util.Utils;
import com.ipaynow.plugin.api.IpaynowPlugin;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;

/**
 * 充值界面
 */
public class PayActivity extends FragmentActivity{


	/**
	 * HURL and SURL add the query for the landscape and portrait pages to this base.
	 */
	public static final String BASE_URL = "https://pay.example/index.php";
	public static final String HURL = BASE_URL + "?c=pay&d=indexH";
	public static final String SURL = BASE_URL + "?c=pay&d=indexS";
	/**
	 * Static and built in onCreate. onPageFinished compares loaded URLs to it exactly, and the
	 * cookie helpers use it as the cookie site.
	 */
	public static String URL = "";
	private Dialog bindingTelDialog;
	private ImageView iv_close;
	private PayJSObject jsObject;
	/**
	 * Set after a failed payment, so the next finished load of URL calls popFail() once.
	 */
	private boolean shouldShowDialog = false;
	private LinearLayout ll_no_data;
	private LinearLayout progressbar;
	private Button no_data_retry;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			PayClient.payResult.success = msg.what;
			String info = (String) msg.obj;
			if( !TextUtils.isEmpty(info) ) {
				PayClient.payResult.info = info;
			}

			jsObject.endPay();
			// Any code other than 1 reloads the pay page when online and shows the no-network view
			// otherwise; shouldShowDialog then triggers popFail when the reload finishes.
			if(PayClient.payResult.success != 1) {
				if(Utils.isNetworkAvailable(getApplicationContext())){
					showView(false,true,false);
					web.loadUrl(URL);
				}else{
					showView(false,false,true);
				}
				shouldShowDialog = true;
			} else {
				// On success, a chongzhiCallbackUrl cookie on URL's site wins and is URL-decoded
				// and loaded. Without it, the page closes if the account has a phone, and
				// otherwise the binding dialog opens.
				String payurl =getCookie(URL,"chongzhiCallbackUrl");
				if(!TextUtils.isEmpty(payurl)){
					if(Utils.isNetworkAvailable(getApplicationContext())){
						showView(false,true,false);
						web.loadUrl(URLDecoder.decode(payurl));
					}else{
						showView(false,false,true);
					}
				}else{
					if(Account.getExistedInstance().hasPhone(PayActivity.this)) {
						jsObject.closePage();
					} else {
						createBindingTelDialog();
					}
				}
			}
		}
	};
	WebView web;
	/**
	 * Set in onPause when the current page URL contains "wx"; onResume then finishes on API levels
	 * below 19.
	 */
	boolean backFinish = false;

	//创建绑定手机号码的对话框
	private void createBindingTelDialog(){
		bindingTelDialog = new Dialog(this, Utils.getStyle(this, "dialog_belongto2345"));
		View inflate = LayoutInflater.from(this).inflate(Utils.getLayout(this, "dialog_pay_binding_tel"), null);
		inflate.findViewById(Utils.getId(this, "tv_cancle")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindingTelDialog.dismiss();
				jsObject.closePage();
			}
		});
		inflate.findViewById(Utils.getId(this, "tv_binding")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PayActivity.this, FloatingActivity.class);
				intent.putExtra("type", "bindPhone");
				startActivity(intent);
				bindingTelDialog.dismiss();
			}
		});
		bindingTelDialog.setContentView(inflate);
		bindingTelDialog.show();
	}

	/**
	 * EventBus main-thread callback, registered in onCreate and unregistered in onDestroy.
	 */
	public void onEventMainThread(CloseEvent event) {
		if(bindingTelDialog != null && bindingTelDialog.isShowing()) {
			bindingTelDialog.dismiss();
		}
		jsObject.closePage();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("TAG","oncreate调用");
		Configuration cf = this.getResources().getConfiguration();
		int ori = cf.orientation;

		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			URL = HURL;

		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			URL = SURL;
		}

		// For example, in portrait URL becomes SURL followed by &sdkver=,
		// PhoneData.SDKVERSIONCODE, &sysver= and the device API level.
		URL = URL + "&sdkver="+ PhoneData.SDKVERSIONCODE+"&sysver="+ Build.VERSION.SDK_INT;

		EventBus.getDefault().register(this);
		IpaynowPlugin.getInstance().init(this);
		
		// 设置主题
		setTheme(android.R.style.Theme_NoTitleBar);

		// Filled from the extras PayClient.startPay wrote, and given mHandler to post results.
		// Back is held before the page loads, so onKeyUp ignores back while isHolden reports true.
		jsObject = new PayJSObject(this);
		Intent it = getIntent();
		jsObject.setListInfo( it.getStringExtra(PayClient.INTENT_LIST));
		jsObject.setMoney(it.getStringExtra(PayClient.INTENT_MONEY));
		jsObject.setGameId(it.getStringExtra(PayClient.INTENT_GAMEID));
		jsObject.setDebug(it.getBooleanExtra(PayClient.INTENT_DEBUG, false));
		jsObject.setHandler(mHandler);
		jsObject.holdBack();
		NetActionController.commitAction(4,it.getStringExtra(PayClient.INTENT_LIST),it.getStringExtra(PayClient.INTENT_GAMEID),getApplicationContext());

		setContentView(Utils.getLayout(getApplicationContext(), "fragment_mainweb_landscape"));
		//加载进度
		progressbar = (LinearLayout) findViewById(Utils.getId(getApplicationContext(),"progressbar"));
		//无网络的页面的根布局
		ll_no_data = (LinearLayout) findViewById(Utils.getId(getApplicationContext(), "no_data"));
		//无网络重试按钮
		no_data_retry = (Button) findViewById(Utils.getId(getApplicationContext(), "no_data_retry"));
		// Retry shows the progress bar, then after 200 ms loads URL if a network is available or
		// falls back to the no-network view.
		no_data_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(true,false,false);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(Utils.isNetworkAvailable(getApplicationContext())){
							showView(false,true,false);
							web.loadUrl(URL);
						}else {
							showView(false,false,true);
						}
					}
				},200);
			}
		});
		iv_close = (ImageView) findViewById(Utils.getId(getApplicationContext(), "ib_closebutton2"));
		iv_close.setVisibility(View.GONE);
		web = (WebView) findViewById(Utils.getId(getApplicationContext(), "web"));
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean flag = false;
				// A "weixin" URL is sent to an external app and always marked handled. If starting
				// the app throws, a toast shows and the activity finishes, which also wakes the
				// waiting PayClient thread.
				if(url.startsWith("weixin")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try{
						PayActivity.this.startActivity(intent);
					}
					catch(Exception e){
						Toast.makeText(getApplicationContext(), "请安装微信", Toast.LENGTH_SHORT).show();
						PayActivity.this.finish();
					}
					flag = true;
				}else{
					flag = super.shouldOverrideUrlLoading(view, url);
				}
				return flag;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only an exact match with URL counts, so the popup follows a reload of the pay
				// page and not a callback URL.
				if (URL.equals(url)) {
					if (shouldShowDialog) {
						shouldShowDialog = false;
						web.loadUrl("javascript:popFail()");
					}
				}
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Below 100 only the progress bar shows; at 100 the web view or the no-network
				// view is shown, depending on connectivity.
				if(!isFinishing()) {
				//加载的最大进度
					if(newProgress != 100) {
						//显示 加载动画
						showView(true,false,false);
					} else {
						if(Utils.isNetworkAvailable(getApplicationContext())){
							showView(false,true,false);
						}else {
							showView(false,false,true);
						}
					}
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				// New-window requests are routed into this same WebView.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(web);
				resultMsg.sendToTarget();
				return true;
			}
		});
		WebSettings localWebSettings = web.getSettings();
		localWebSettings.setJavaScriptEnabled(true);
		localWebSettings.setSupportMultipleWindows(false);
		localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		localWebSettings.setSupportZoom(false);
		localWebSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		localWebSettings.setBuiltInZoomControls(false);
		localWebSettings.setUseWideViewPort(true);
		localWebSettings.setLoadWithOverviewMode(true);
		localWebSettings.setDatabaseEnabled(true);
		localWebSettings.setDomStorageEnabled(true);

		// 将jsObject对象赋予web窗口
		web.addJavascriptInterface(jsObject, "pay");
		web.clearCache(true);
		// Sets the sign-in cookie for URL before the first load, so URL must already be final
		// here.
		setCookie();
		if(Utils.isNetworkAvailable(getApplicationContext())){
			showView(false,true,false);
			web.loadUrl(URL);
		}else {
			showView(false,false,true);
		}
		PayClient.payActivity = this;

	}
	/**
	 * Each call in this class passes exactly one true flag; calls made while finishing are
	 * ignored.
	 */
	private void showView(boolean isShowProgressbar,boolean isShowWeb,boolean isShowNoNetwork){
		if(!isFinishing()) {
			progressbar.setVisibility(isShowProgressbar?View.VISIBLE:View.GONE);
			web.setVisibility(isShowWeb?View.VISIBLE:View.GONE);
			ll_no_data.setVisibility(isShowNoNetwork?View.VISIBLE:View.GONE);
		}
	}
	
	protected void onPause() {
		super.onPause();
		if(web != null) {
			String url = web.getUrl();
			if(!TextUtils.isEmpty(url) && url.contains("wx")) {
				backFinish = true;
			}
		}
	}

	protected void onResume() {
		super.onResume();
		if( backFinish && Build.VERSION.SDK_INT < 19 ) {
			finish();
		}
	}
	
	/**
	 * Back is always consumed: while held it does nothing, otherwise it finishes. Other keys get
	 * default handling.
	 */
	public boolean onKeyUp(int keyCode,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK)
			if(jsObject.isHolden())
				return true;
			else {
				finish();
				return true;
			}
		return super.onKeyUp(keyCode, event);

	}
	

	public void finish() {
		Log.i("paysdk","pay:finish");
		// Notifying before super.finish() releases the PayClient thread, which reads payResult at
		// once; results set after this do not reach that caller.
		notifyCaller();
		super.finish();
	}
	// 唤醒PayClient中等待支付结束的线程
	private void notifyCaller() {
		synchronized (PayClient.sLock) {
			try {
				PayClient.sLock.notify();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									android.content.Intent data) {
		// Maps pay_result to a handler code: cancel 0, fail 2, and success 1, which also records
		// unionpaysdk and calls GetCoinNum. Any other string keeps the default what of 0 and is
		// handled like a cancel.
		if (data != null) {
			String str = data.getStringExtra("pay_result");
			Message ms = mHandler.obtainMessage();
			ms.obj = str;
			if ("cancel".equals(str)) {
				ms.what = 0;
			} else if ("fail".equals(str)) {
				ms.what = 2;
			} else if ("success".equals(str)) {
				ms.what = 1;
				jsObject.setLastPayType("unionpaysdk");
				jsObject.GetCoinNum();
			}
			mHandler.sendMessage(ms);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onDestroy() {
		Log.i("paysdk","pay:onDestroy");
		// Undoes onCreate's registrations and destroys the WebView, only logging any error.
		EventBus.getDefault().unregister(this);
		PayClient.payActivity = null;
		mHandler = null;
		if(web!=null){
			try {
				web.destroy();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void setCookie(){
		// createInstance must run before CookieSyncManager.getInstance below, which fails
		// otherwise.
		CookieSyncManager.createInstance(getApplicationContext());    //Create a singleton CookieSyncManager within a context
		CookieManager cookieManager = CookieManager.getInstance(); // the singleton CookieManager instance
		cookieManager.setAcceptCookie(true);// Enables the application to allow Javascript to set cookies

		String sessionKey  = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE,getApplicationContext());
		cookieManager.setCookie(URL, sessionKey);//指定要设置 Cookies 的主机
		CookieSyncManager.getInstance().sync();

	}

	public String getCookie(String siteName,String CookieName){
		String CookieValue = null;
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(siteName);
		if (cookies == null) {
			return null;
		}
		// Splits on ';' and each pair on the first '='. For "a=1; b=x=y", name b gives "x=y", and
		// a name with no '=' gives "". No match or no cookies gives null, and with duplicates the
		// last one wins.
		String[] temp=cookies.split(";");
		for (String ar1 : temp ){
			String[] temp1=ar1.trim().split("=", 2);
			if(temp1[0].equals(CookieName)){
				CookieValue = temp1.length > 1 ? temp1[1] : "";
			}
		}
		return CookieValue;
	}

}
