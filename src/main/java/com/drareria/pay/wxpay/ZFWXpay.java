/*
 * Runs a WeChat payment in stages. After the support check, pay registers the app id and starts a
 * thread that fetches an access token. The thread then posts getInfo's JSON to the prepay endpoint
 * with that token, and finally sends getPayReq's request for the returned prepay id to the WeChat
 * client. Each failure goes to sendError, with either WeChat's own errcode and errmsg or a PayCode
 * entry. pay returns null at once, and every callback after payBefore comes from the worker
 * thread.
 */
package com.drareria.pay.wxpay;

import android.app.Activity;
import android.text.TextUtils;

import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.Pay;
import com.drareria.pay.listener.ZFPay;
import com.drareria.pay.utils.PayCode;
import com.drareria.pay.utils.PayHttpRequestUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信支付
 */
public class ZFWXpay extends ZFPay implements IZFPay {

	private Activity mActivity;
	private WXpayInfoIface mInfo;
	private IWXAPI iWXApi;
	private Pay mPay;

	/**
	 * 构造函数
	 * 
	 * @param activity 此支付方式的上下文
	 * @param wxInfo 微信支付信息
	 */
	public ZFWXpay(Activity activity, WXpayInfoIface wxInfo) {
		mActivity = activity;
		mInfo = wxInfo;
		// The API object is created here from wxInfo's app id, so wxInfo must be non-null.
		iWXApi = WXAPIFactory.createWXAPI(mActivity, wxInfo.getAppid());
	}

	@Override
	public String pay() {
		sendPayBefore();

		// check() fails, giving 80002, when the API object is null or the client's supported API
		// level is below the fixed minimum.
		if (check()) {
			iWXApi.registerApp(mInfo.getAppid());
			WXGetAccessTokenTask wxGetAccessTokenTask = new WXGetAccessTokenTask(mInfo.getAppid(), mInfo.getApp_secret(), new WXTaskListener() {

				@Override
				public void success(String result) {

					try {
						JSONObject jo = new JSONObject(result);
						if (jo != null && jo.has("access_token")) {
							String accessToken = jo.getString("access_token");
							// expires_in is read only to require it: if it is absent, getInt
							// throws and the outer catch reports 80001.
							jo.getInt("expires_in");

							// 获取prepayid
							try {
								String urlParam = (String) mInfo.getInfo();
								if (TextUtils.isEmpty(urlParam)) {
									// 支付的参数无效
									sendError(80004, PayCode.ResultStatus.get(80004));
									return;
								}
								String url = String.format("https://api.weixin.qq.com/pay/genprepay?access_token=%s", accessToken);
								String prepayInfo = PayHttpRequestUtil.getInstance().sendPostRequestReturnString(url, urlParam);

								if (!TextUtils.isEmpty(prepayInfo)) {
									JSONObject resultJsonObject = new JSONObject(prepayInfo);
									// A missing errcode makes getInt throw, which lands in the
									// inner catch as 80004.
									if (resultJsonObject != null && resultJsonObject.has("prepayid") && resultJsonObject.getInt("errcode") == 0) {
										// 拿到prepayid
										String prepayid = resultJsonObject.getString("prepayid");
										iWXApi.sendReq(mInfo.getPayReq(prepayid));
										// Success here means the request was handed to the WeChat
										// client, before the user pays.
										sendPaySuccess("正在打开微信支付");
									} else { // 使用微信返回的错误码和信息
										sendError(resultJsonObject.getInt("errcode"), resultJsonObject.getString("errmsg"));
									}
								} else {
									// 获取prepayid错误
									sendError(80005, PayCode.ResultStatus.get(80005));
								}
							} catch (Exception e) {
								e.getStackTrace();
								// 支付的参数无效
								sendError(80004, PayCode.ResultStatus.get(80004));
							}
						} else { // 使用微信返回的错误码和信息
							// A token response that lacks errcode or errmsg throws here and is
							// reported as 80001.
							sendError(jo.getInt("errcode"), jo.getString("errmsg"));
						}
					} catch (Exception e) {
						e.getStackTrace();
						// 微信支付获取access_token错误
						sendError(80001, PayCode.ResultStatus.get(80001));
					}
				}

				@Override
				public void error(int errno, String error) {
					sendError(errno, error);
				}

			});
			new Thread(wxGetAccessTokenTask).start();
		} else {
			// 微信支付,手机没安装微信客户端或者当前客户端版本不支持微信支付，请先安装最新版本的微信客户端再进行支付
			sendError(80002, PayCode.ResultStatus.get(80002));
		}

		return null;
	}

	/**
	 * 检查已安装的微信客户端是否支持微信支付。
	 * 
	 * @return
	 */
	private boolean check() {
		// 支持支付的最低微信API版本
		return null != iWXApi && iWXApi.getWXAppSupportAPI() >= 570425345;
	}

}
