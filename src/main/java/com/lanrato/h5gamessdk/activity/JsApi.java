/*
 * Exposes native actions to page script running in a DWebView, with one method per action, each
 * taking a JSON argument. WebViewActivity registers the bridge at load time, so the activity and
 * view it holds are that page's own. Most handlers either show UI on the host activity, persist
 * login data through ApplicationPrefUtils under the keys "app_pst" and "login_account", or drive
 * the WebView. Those persisted keys are later read back by sdkGetTokeninfo. Two handlers change
 * WebViewActivity state: the static configReferer, and the per-instance isForce flag that
 * sdkCloseBox checks and sdkSyncAdult can clear.
 */
package com.lanrato.h5gamessdk.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.lanrato.h5gamessdk.SQGamesSDK;
import com.lanrato.h5gamessdk.SQSDKCallback;
import com.lanrato.h5gamessdk.callback.CallbackManager;
import com.lanrato.h5gamessdk.manager.LoginManager;
import com.lanrato.h5gamessdk.manager.PayManager;
import com.lanrato.h5gamessdk.model.Account;
import com.lanrato.h5gamessdk.model.DeviceInfo;
import com.lanrato.h5gamessdk.model.HttpRequestEntity;
import com.lanrato.h5gamessdk.model.UserInformation;
import com.lanrato.h5gamessdk.utils.util.ApplicationPrefUtils;
import com.lanrato.h5gamessdk.utils.util.CommonUtils;
import com.lanrato.h5gamessdk.utils.util.LogHelper;
import com.lanrato.h5gamessdk.utils.util.Logger;
import com.lanrato.h5gamessdk.utils.util.SDKUtil;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;

/**
 * 动态注入供js调用的接口函数
 */
public class JsApi {

	public static final String TAG = "JsApi";

	/**
	 * Host activity. Handlers use it as the Context for preferences and toasts, and to reach the
	 * UI thread; several handlers null-check it first.
	 */
	private Activity mActivity;
	private DWebView mWebView;

	public JsApi(Activity activity, DWebView webView) {
		mActivity = activity;
		mWebView = webView;
	}

	/**
	 * 关闭SDKBOX
	 *
	 * @param jsonObject
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkCloseBox(JSONObject jsonObject) throws JSONException {
		LogHelper.i(TAG, "----js call native function:sdkCloseBox");
		// When forced verification is active, the page stays open and shows a toast instead;
		// sdkSyncAdult is the handler that can clear that flag.
		if (mActivity != null) {
			/***
			 * 强制实名认证，返回不了主页，需要弹框提示。
			 */
			if(mActivity instanceof WebViewActivity && ((WebViewActivity)mActivity).isForce()) {
				CommonUtils.showToast(mActivity, "请先完成实名认证");
			}else {
				mActivity.finish();
			}
		}
	}

	/**
	 * 显示toast信息
	 *
	 * @param json
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkToast(JSONObject json) throws JSONException {
		LogHelper.i(TAG, "----js call native function:sdkToast");
		try {
			// optString yields an empty string when "msg" is missing, so a call without a message
			// shows nothing.
			final String toastInfo = json.optString("msg");
			if (!TextUtils.isEmpty(toastInfo)) {
				// Bridge calls do not arrive on the main thread, so the toast is posted to the UI
				// thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonUtils.showToast(mActivity, "" + toastInfo);
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置页面打开的referer值
	 *
	 * @param json
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkSetReferer(JSONObject json) throws JSONException {
		LogHelper.i(TAG, "----js call native function:sdkSetReferer");
		try {
			String referer = json.optString("referer");
			if (!TextUtils.isEmpty(referer)) {
				// The field is static, so the value outlives this page and is used as the Referer
				// by any WebViewActivity whose isForPay is set.
				WebViewActivity.configReferer = referer;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 复制内容到剪贴板
	 *
	 * @param json
	 * @throws JSONException
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void sdkCopy(JSONObject json) throws JSONException {
		LogHelper.i(TAG, "----js call native function:sdkCopy");
		try {
			String copyInfo = json.optString("msg");
			if (mActivity != null && !TextUtils.isEmpty(copyInfo)) {
				ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);// 获取系统剪切板
				if (cmb != null) {
					// Leading and trailing whitespace is trimmed before copying, and the
					// confirmation toast is posted to the UI thread.
					cmb.setText(copyInfo.trim());
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonUtils.showToast(mActivity, "已复制到剪贴板");
						}
					});

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * sdkChangeAccount
	 *
	 * @param jsonObject
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkChangeAccount(JSONObject jsonObject) throws JSONException {
		LogHelper.i(TAG, "----js call native function:sdkChangeAccount");
		// Logs out with the callback stored under id 6, then finishes the host page whatever the
		// logout does.
		SQSDKCallback callback = CallbackManager.getInstance().getCallback(6);
		LoginManager.getInstance().logout(mActivity, callback);

		if (mActivity != null) {
			mActivity.finish();
		}
	}

	/**
	 * 返回SDK相关数据
	 * 
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	@JavascriptInterface
	public String sdkGetAppInfo(JSONObject json) throws JSONException {
		LogHelper.i(TAG, "----js call native function:sdkGetAppInfo");
		String appInfo = "";

		try {
			Bundle bundle = new Bundle();
			// The entity is built from an empty Bundle, and its toString form is what the script
			// receives; any exception leaves the result empty.
			HttpRequestEntity httpRequestEntity = new HttpRequestEntity(bundle, true);
			appInfo = httpRequestEntity.toString();

			Logger.i("sdkGetAppInfo => " + appInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appInfo + "";
	}

	/**
	 * 返回设备信息
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	@JavascriptInterface
	public String getDeviceInfo(JSONObject json) throws JSONException {
		// Unlike the other getters, this one does not depend on the activity.
		String deviceInfo =(new DeviceInfo()).getDeviceInfo();
		LogHelper.d(TAG, "----js call native function:getDeviceInfo:\n" + deviceInfo);
		return deviceInfo;
	}
	/**
	 * 返回帐号user_token
	 *
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	@JavascriptInterface
	public String sdkGetTokeninfo(JSONObject json) throws JSONException {
		LogHelper.d(TAG, "----js call native function:sdkGetTokeninfo:\n");
		// Without a host activity the result is an empty string, not a JSON object.
		if (mActivity == null) {
			return "";
		}
		// Reads the values written by sdkSyncAccount and sdkSyncToken, defaulting each to an empty
		// string when nothing was saved.
		String login_account = ApplicationPrefUtils.getString(mActivity, "login_account", "");
		String user_token = ApplicationPrefUtils.getString(mActivity, "app_pst", "");
		String game_id = UserInformation.getInstance().getAppid();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user_token", user_token);
		jsonObject.put("login_account", login_account);
		// version_name is a fixed literal rather than a value read from the package.
		jsonObject.put("version_name", "1.3.4");
		jsonObject.put("game_id", game_id);
		return jsonObject.toString();
	}

	/**
	 * 设置pst
	 *
	 * @param json
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkSyncToken(JSONObject json) throws JSONException {
		if (json != null) {
			try {
				LogHelper.i(TAG, "----js call native function:sdkSyncToken");
				String newToken = json.optString("token");
				// The value is written even when "token" is missing, so such a call replaces the
				// stored token with an empty string; sdkSyncAccount skips empty tokens instead.
				ApplicationPrefUtils.setString(mActivity, "app_pst", newToken);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置adult，是否成年。
	 * 如果在此接口设置成年了，且当前是WebViewActivity，需要去掉强制弹框,setForce(false);
	 * @param json
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkSyncAdult(JSONObject json) throws JSONException {
		if (json != null) {
			try {
				LogHelper.i(TAG, "----js call native function:sdkSyncAdult:" + json.toString());
				String adult = json.optString("adult");
				if( !TextUtils.isEmpty(adult)) {
					boolean isAdult = false;
					// Any non-empty value other than "0" counts as adult: "1" or "true" gives
					// true, "0" gives false, and a missing key changes nothing.
					if(!"0".equals(adult)){
						isAdult = true;
					}
					UserInformation.getInstance().getmUser().setAdult(isAdult);

					Logger.i("isAdult:"+ isAdult + ",isGoPay:" + PayManager.getInstance().isGoPay);
					// Only an adult result releases the forced-verification lock; a false result
					// never turns it back on.
					if(isAdult && mActivity instanceof  WebViewActivity) {
						((WebViewActivity)mActivity).setForce(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置pst和登录帐号
	 *
	 * @param json
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkSyncAccount(JSONObject json) throws JSONException {
		if (json != null) {
			try {
				LogHelper.i(TAG, "----js call native function:sdkSyncAccount");
				String newToken = json.optString("token");
				String account = json.optString("account");
				String pwd = json.optString("pwd");
				// An empty token is skipped, so the stored token survives calls that only carry an
				// account.
				if (!TextUtils.isEmpty(newToken)) {
					ApplicationPrefUtils.setString(mActivity, "app_pst", newToken);
				}

				if (!TextUtils.isEmpty(account)) {
					// The account becomes the current login and is also added to the saved account
					// list, together with its password, which may be empty.
					ApplicationPrefUtils.setString(mActivity, "login_account", account);
					Account accountInfo = new Account(account, pwd);
					ApplicationPrefUtils.addAccount(mActivity, accountInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打开应用，给js调用
	 *
	 * @param json
	 * @throws JSONException
	 */
	@JavascriptInterface
	public void sdkOpenApp(JSONObject json) throws JSONException {
		if (json != null) {
			try {
				LogHelper.i(TAG, "----js call native function:sdkOpenApp:" + json.toString());
				String appPackageName = json.optString("app");
				Logger.i("sdkOpenApp :" + appPackageName);
				// Launches with the SDK-wide context rather than the host activity.
				SDKUtil.openApp(SQGamesSDK.getInstance().getContext(), appPackageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * clear 缓存
	 *
	 * @param json
	 * @throws JSONException
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void sdkClearWeb(JSONObject json) throws JSONException {
		if (json != null) {
			try {
				LogHelper.i(TAG, "----js call native function:sdkClearWeb:" + json.toString());

				// The JSON content is ignored, but the call must still pass a non-null object.
				// clearCache(true) also removes disk-cached files, and it runs on the UI thread as
				// WebView calls require.
				if (mWebView != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.i("start clear web cache!");
							mWebView.clearCache(true);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * sdkReload sdk半屏webview
	 *
	 * @param json
	 * @throws JSONException
	 */
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void sdkReload(JSONObject json) throws JSONException {
		if (json != null) {
			try {
				LogHelper.i(TAG, "----js call native function:sdkReload:" + json.toString());

				if (mWebView != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.i("start sdkReload web !");
							// Any load in progress is stopped before the reload, so the reload
							// starts from a clean state.
							mWebView.stopLoading();
							mWebView.reload();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置log打印的方式
	 * @param json
	 * void
	 */
	@JavascriptInterface
	public void sdkLogSetting(JSONObject json){
		if (json != null) {
            Logger.i("----js call native function:sdkLogSetting:" + json.toString());
            try {
                // optInt returns 0 for missing keys, so a call without "open" turns debug output
                // off, and a missing level is passed on as 0.
                int openOption = json.optInt("open");
                int levelOption = json.optInt("level");
                Logger.i("sdkLogSetting =>  openOption:"+ openOption+",levelOption:"+levelOption);
                //控制是否开启debug
                Logger.setDebug(openOption == 1);
                //控制使用何种类型输出
                Logger.setDebugLevel(levelOption);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
}
