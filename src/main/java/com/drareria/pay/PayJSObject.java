/*
 * Bridges a payment web page to native Android payment SDKs and account data. The page calls the
 * annotated methods: the pay methods decode the parameters the page passes and start the UnionPay,
 * Alipay (through Pay2345) or Ipaynow flow. Outcomes go to the host's Handler as messages, with 0
 * for a failure before paying, 1 for success and 2 for a failed or cancelled payment. The getters
 * build JSON strings from the fields the host sets, the stored account data and device data. The
 * host reads isPayStarted and isPaySuccess and calls endPay. setHandler must be called before any
 * pay method runs.
 */
package com.drareria.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.floating.http.GetCoinNumController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.ChargeSuccessEvent;
import com.elnezo.http.DataUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.util.Utils;
import com.google.gson.Gson;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.drareria.JSObject;
import com.drareria.pay.alipay.AlipayInfo;
import com.drareria.pay.listener.AlipayListener;
import com.drareria.pay.utils.EncryptionUtils;
import com.drareria.pay.utils.PayCode;
import com.statistic2345.util.TJDeviceInfoUtil;
import com.unionpay.UPPayAssistEx;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js和java交互类，注意方法上定义@JavascriptInterface 由上层去调用该方法
 */
public class PayJSObject extends JSObject {
	/**
	 * Last known coin balance. The constructor seeds it from the account store, and GetCoinNum's
	 * callback overwrites it.
	 */
	private int coin;
	/**
	 * Receives the result messages and runs the Ipaynow launch. It stays null until setHandler is
	 * called.
	 */
	private Handler mHandler;
	// 传递结算信息
	private String listInfo;
	// 传递支付金额
	private String money;
	// 是否测试环境
	private boolean debug;
	// 游戏ID
	private String gameId;
	// 是否开始支付--用来监控刚支付完成，但是没有充值成功，这时需要查询余额，这时查询余额需要暂时关闭登录框
	private boolean startPay = false;
	// 是否支付成功--用来监控刚支付完成，但是没有充值成功，这时需要查询余额，这时查询余额需要暂时关闭登录框
	private boolean payResult = false;

	public PayJSObject(Activity act) {
		super(act);
		String cached = Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM, act);
		// An empty or missing cached value gives 0. A non-numeric value makes parseInt throw out
		// of the constructor.
		coin = TextUtils.isEmpty(cached) ? 0 : Integer.parseInt(cached);
	}

	/**
	 * 银联支付
	 */
	@JavascriptInterface
	public void payUseUnionPaySdk(String info) {
		String unionInfo = EncryptionUtils.strDeCode(info);
		try {
			JSONObject jsonObject = new JSONObject(unionInfo);
			// The tn value must be non-empty or nothing is launched, and the start flag stays
			// unset. The mode argument is "01" when usetestmode is true and "00" otherwise.
			boolean useTestMode = jsonObject.optBoolean("usetestmode", false);
			String tn = jsonObject.optString("tn", "");
			if (!TextUtils.isEmpty(tn)) {
				UPPayAssistEx.startPay(activity, null, null,
						tn, useTestMode ? "01" : "00");
				startPay();
			}

		} catch (JSONException e) {
			// Bad JSON is only logged. The page gets no message back.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of the named cookie for the site, or null if the site has no cookies or
	 * none match. Splitting each pair with limit 2 keeps any '=' inside the value. For example,
	 * "a=1; b=x=y" gives "x=y" for b. A bare name with no '=' gives "". If a name repeats, the
	 * last match wins.
	 */
	public String getCookie(String siteName, String CookieName) {
		String CookieValue = null;
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(siteName);
		if (cookies == null) {
			return null;
		}
		// "sessionid=xx; path=xx; domain=xx; JSESSIONID=xx; path=xx"
		String[] temp = cookies.split(";");
		for (String ar1 : temp) {
			String[] pair = ar1.trim().split("=", 2);
			if (pair[0].equals(CookieName)) {
				CookieValue = pair.length > 1 ? pair[1] : "";// 取等号后面
			}
		}
		return CookieValue;
	}

	/**
	 * 支付宝支付
	 */
	@JavascriptInterface
	public void payUseAlipay(String info) {
		String localInfo = com.drareria.pay.utils.EncryptionUtils
				.strDeCode(info);
		try {
			AlipayInfo aliInfo = new AlipayInfo();
			aliInfo.signedParam = localInfo;
			// The listener wraps mHandler, so setHandler must have been called first.
			Pay2345.pay(aliInfo, activity, new AlipayListener(mHandler) {
				@Override
				public void error(int errno, String error) {
					// Code 0 marks an error raised before the payment itself.
					sendMessage(0, error);
				}

				@Override
				public void paySuccess(final String result) {
					// The success message goes out first. Then the success flag is set,
					// "alipaysdk" is stored as the last pay type and a balance refresh starts.
					sendMessage(1, result);
					paySuccessThis();
					setLastPayType("alipaysdk");
					GetCoinNum();

				}

				@Override
				public void payError(int errno, String error) {
					sendMessage(2, error);
				}

				@Override
				public void payBefore() {
					super.payBefore();
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			// A failure to start sends code 0 with the text for code 99999 and returns before the
			// start flag is set.
			sendMessage(0, PayCode.ResultStatus.get(99999));
			return;
		}
		// The start flag is set only when Pay2345.pay returns without throwing.
		startPay();
	}

	/**
	 * 现在支付（微信）
	 */
	@JavascriptInterface
	public void payUseIpaynow(final String info) {
		// JavascriptInterface methods run on a WebView background thread, so the SDK launch is
		// posted to the Handler's thread. A null handler throws here.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String sign = com.drareria.pay.utils.EncryptionUtils
						.strDeCode(info);

				// 支付结果监听
				IpaynowPlugin mIpaynowPlugin = IpaynowPlugin.getInstance()
						.setCustomLoading(
								IpaynowPlugin.getInstance()
										.getDefaultLoading());
				// The receiver is registered before pay is called, so the result callback has a
				// target.
				mIpaynowPlugin
						.setCallResultReceiver(new ReceivePayResult() {

							@Override
							public void onIpaynowTransResult(
									ResponseParams arg0) {
								String respCode = arg0.respCode;   //响应码(响应码为”00”时交易成功，其余响应码交易失败)
								String errorCode = arg0.errorCode;//有错误码时返回错误码否则为空
								String errorMsg = arg0.respMsg;  //失败时，错误码（respCode）为“01”或“02”时有此字段为错误详细信息
								StringBuilder temp = new StringBuilder();
								// Only "00" counts as success and sends code 1. Every other code,
								// including unknown ones, sends code 2 with respMsg.
								if (respCode.equals("00")) {
									temp.append("交易状态:成功");
									sendMessage(1, errorMsg);
									paySuccessThis();
									setLastPayType("wxipaynow");
									GetCoinNum();
								} else if (respCode.equals("02")) {
									temp.append("交易状态:取消");
									sendMessage(2, errorMsg);
								} else if (respCode.equals("01")) {
									// PE007 and PE008 also show a toast about the WeChat install
									// or version before the failure message is sent.
									if (errorCode.equals("PE007")) {
										Toast.makeText(activity, "请安装微信",
												Toast.LENGTH_LONG).show();
									} else if (errorCode.equals("PE008")) {
										Toast.makeText(activity, "微信版本过低，请先升级",
												Toast.LENGTH_LONG).show();
									}
									temp.append("交易状态:失败").append("\n")
											.append("错误码:").append(errorCode)
											.append("原因:" + errorMsg);
									sendMessage(2, errorMsg);
								} else if (respCode.equals("03")) {
									temp.append("交易状态:未知").append("\n")
											.append("原因:" + errorMsg);
									sendMessage(2, errorMsg);
								} else {
									temp.append("respCode=").append(respCode)
											.append("\n").append("respMsg=")
											.append(errorMsg);
									sendMessage(2, errorMsg);
								}

							}
						});
				IpaynowPlugin.getInstance().pay(sign);

				// The flag is set right after the launch call, inside the posted task, not when
				// the page calls in.
				startPay();
			}
		});

	}

	/**
	 * what is the result code the host switches on and obj is the text. Without a handler, the
	 * message is logged and dropped.
	 */
	private void sendMessage(int what, String obj) {
		if (mHandler != null) {
			Message ms = mHandler.obtainMessage();
			ms.what = what;
			ms.obj = obj;
			mHandler.sendMessage(ms);
		} else {
			Log.i("2345", "handler为null");
		}
	}

	/**
	 * 提供js接口，Pay页面获取跳转url所需要的参数
	 */
	@JavascriptInterface
	public String getListInfo() {
		// money must already hold a numeric string. Otherwise parseDouble throws out of this
		// method, since only JSONException is caught. The coinNum value is read from the account
		// store without starting a refresh.
		JSONObject jso = new JSONObject();
		try {
			jso.put("fee", money);
			jso.put("idThird", listInfo);
			jso.put("subject", "游戏充值");
			jso.put("userId", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERID, activity));
			jso.put("userName", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERNAME, activity));
			jso.put("passId", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_PASSID, activity));
			jso.put("token", "");
			jso.put("gameId", gameId);
			jso.put("debug", debug ? 1 : 0);
			jso.put("coinNum", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_COINNUM, activity));
			// The fee is converted to cents before encoding. For example, money "6.5" gives 650.0,
			// the string "650.0" is passed to Utils.strCode.
			jso.put("feeCheck", Utils.strCode(Double.parseDouble(money) * 100
					+ ""));
			jso.put("platform", PhoneData.PLATFORM);
			jso.put("terminal", getTerminalInfo());
			jso.put("voucherInfo", getVoucherInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso.toString();
	}

	/**
	 * 提供js接口，Pay页面获取跳转url所需要的参数，coinNum取缓存的金币数并刷新
	 */
	@JavascriptInterface
	public String getListInfoCache() {
		JSONObject jso = new JSONObject();
		try {
			jso.put("fee", money);
			jso.put("idThird", listInfo);
			jso.put("subject", "游戏充值");
			jso.put("userId", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERID, activity));
			jso.put("userName", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERNAME, activity));
			jso.put("passId", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_PASSID, activity));
			jso.put("token", "");
			jso.put("gameId", gameId);
			jso.put("debug", debug ? 1 : 0);
			// Unlike getListInfo, this starts a balance refresh and puts the current coin field.
			// If the callback has not run yet, that is still the previous value.
			jso.put("coinNum", GetCoinNum());
			jso.put("feeCheck", Utils.strCode(Double.parseDouble(money) * 100
					+ ""));
			jso.put("platform", PhoneData.PLATFORM);
			jso.put("terminal", getTerminalInfo());
			jso.put("voucherInfo", getVoucherInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso.toString();
	}

	@JavascriptInterface
	public String getInfoForbuyCoin() {
		// This builds a subset of the getListInfo payload plus the channel. It does not use money,
		// so it works before setMoney is called.
		JSONObject jso = new JSONObject();
		try {
			jso.put("platform", PhoneData.PLATFORM);
			jso.put("channel", DataUtils.getChannelStr(activity));
			jso.put("userId", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERID, activity));
			jso.put("userName", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_USERNAME, activity));
			jso.put("passId", Account.getExistedInstance().getUserInfo(
					Account.INFOKEY_PASSID, activity));
			jso.put("token", "");
			jso.put("gameId", gameId);
			jso.put("debug", debug ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso.toString();
	}

	@JavascriptInterface
	public void reflushUserCoin() {
		GetCoinNum();
	}

	/**
	 * Starts a balance request and returns the coin field as it stands when the call returns. On
	 * success, the callback updates the field and the account store and posts ChargeSuccessEvent.
	 * On failure, nothing changes.
	 */
	public int GetCoinNum() {
		GetCoinNumController controller = new GetCoinNumController();
		controller.getCoinNum(activity,
				new GetCoinNumController.GetResultCallback() {

					@Override
					public void getResult(boolean isOk, String msg,
										  int coinNum) {
						if (isOk) {
							coin = coinNum;
							Account.getExistedInstance().setUserInfo(
									Account.INFOKEY_COINNUM, coinNum + "", activity);
							EventBus.getDefault().post(new ChargeSuccessEvent());
						}
					}
				});
		return coin;
	}

	@JavascriptInterface
	public void setLastPayType(String str) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// commit writes synchronously. The same key is read by getLastPayType, and the pay flows
		// store "alipaysdk" or "wxipaynow" here.
		preferences.edit().putString("lastpaytype", str).commit();
	}

	@JavascriptInterface
	public String getSdkVersionCode() {
		return PhoneData.SDKVERSION;
	}

	@JavascriptInterface
	public int getSdkVersionCodeNew() {
		return PhoneData.SDKVERSIONCODE;
	}

	@JavascriptInterface
	public String getLastPayType() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// Returns "" when no pay type has been stored yet.
		return preferences.getString("lastpaytype", "");
	}

	@JavascriptInterface
	public String getRealNameStatus() {
		return Account.getExistedInstance().getUserInfo(Account.INFOKEY_ISREALNAME,
				activity);
	}

	@JavascriptInterface
	public void gotoAuthentication() {
		Intent intent = new Intent(activity, AuthenticationActivity.class);
		activity.startActivity(intent);
		// The current activity is finished, so the pay page closes when the authentication screen
		// opens.
		activity.finish();
	}

	/**
	 * h5页面提示信息时候，手机端提供Toast提示
	 *
	 * @param str
	 */
	@JavascriptInterface
	public void toast(String str) {
		Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * webview支付结果
	 *
	 * @param resultCode
	 * @param info
	 */
	@JavascriptInterface
	public void wapPayResult(int resultCode, String info) {
		// The web flow's code goes to the handler unchanged. The page must use the same 0/1/2
		// meanings as the native flows.
		sendMessage(resultCode, info);
	}

	public boolean isPayStarted() {
		return startPay;
	}

	/**
	 * This flag is set on native success and is never cleared in this class.
	 */
	public boolean isPaySuccess() {
		return payResult;
	}

	private void startPay() {
		startPay = true;
	}

	private void paySuccessThis() {
		payResult = true;
	}

	/**
	 * This is the only place the start flag is cleared. The host calls it once it has handled the
	 * started payment.
	 */
	public void endPay() {
		startPay = false;

	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void setListInfo(String listInfo) {
		this.listInfo = listInfo;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	/**
	 * Collects device identifiers, the build, the screen resolution, the network type and version
	 * numbers, and serializes them with Gson into one JSON object string. Key order is not fixed,
	 * because the map is a HashMap.
	 */
	private String getTerminalInfo() {
		Map<String, String> terminal = new HashMap<>();
		terminal.put("imei", TJDeviceInfoUtil.getIMEI(activity));
		terminal.put("mac", TJDeviceInfoUtil.getMac(activity));
		terminal.put("imsi", TJDeviceInfoUtil.getImsi(activity));
		terminal.put("adid", TJDeviceInfoUtil.getAndroidID(activity));
		terminal.put("brand", Build.BRAND);
		terminal.put("model", Build.MODEL);
		terminal.put("resolution",
				TJDeviceInfoUtil.getDeviceResolution(activity));
		// This may be null when there is no connected network or the network is neither WiFi nor
		// mobile.
		terminal.put("netinfo", getNetworkType(activity));
		terminal.put("osVerName", Build.VERSION.RELEASE);
		terminal.put("osVerCode", "" + Build.VERSION.SDK_INT);
		terminal.put("sdkVerCode", "" + PhoneData.SDKVERSIONCODE);
		Gson gson = new Gson();
		return gson.toJson(terminal);
	}

	/**
	 * A null context gives "UNKNOWN". A connected mobile network is mapped by its subtype, so for
	 * example LTE gives "4G", and any subtype not listed gives "UNKNOWN".
	 */
	private String getNetworkType(Context context) {
		String netType = null;
		if (context == null) {
			netType = "UNKNOWN";
		} else {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				int nType = info.getType();
				if (nType == ConnectivityManager.TYPE_WIFI) {
					netType = "WiFi";
				} else if (nType == ConnectivityManager.TYPE_MOBILE) {
					switch (info.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:// api<8 : replace by 11
							netType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:// api<9 : replace by 12
						case TelephonyManager.NETWORK_TYPE_EHRPD:// api<11 : replace by 14
						case TelephonyManager.NETWORK_TYPE_HSPAP:// api<13 : replace by 15
							netType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:// api<11 : replace by 13
							netType = "4G";
							break;
						default:
							netType = "UNKNOWN";
							break;
					}
				}
			}
		}
		return netType;
	}

	private String getVoucherInfo() {
		String info = "";
		try {
			JSONObject object = new JSONObject();
			object.put("uid",
					Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID,
							activity));
			object.put("gameId", gameId);
			object.put("fee", money);
			// The uid, gameId and fee JSON is encoded by DataUtils.strCodeVoucher. Any exception
			// leaves the result as "".
			info = DataUtils.strCodeVoucher(object.toString());
		} catch (Exception e) {
		}
		return info;
	}

}
