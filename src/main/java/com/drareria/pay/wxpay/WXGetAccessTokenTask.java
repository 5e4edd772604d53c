/*
 * Fetches a WeChat access token over HTTP GET using the app id and secret, then hands the raw
 * response body to the listener's success, or reports error 99999 when the body is empty or
 * anything throws. The body is not parsed here; ZFWXpay parses it in its listener. Callbacks run
 * on whatever thread runs this task.
 */
package com.drareria.pay.wxpay;

import android.text.TextUtils;

import com.drareria.pay.utils.PayCode;
import com.drareria.pay.utils.PayHttpRequestUtil;

/**
 * 微信支付获取支付所需的accessToken
 */
public class WXGetAccessTokenTask implements Runnable {

	private String mAppid;
	private String mAppSecret;
	private WXTaskListener mWXGetAccessTokenListener;

	public WXGetAccessTokenTask(String appid, String appSecret, WXTaskListener wxGetAccessTokenListener) {
		mAppid = appid;
		mAppSecret = appSecret;
		mWXGetAccessTokenListener = wxGetAccessTokenListener;
	}

	@Override
	public void run() {
		try {
			String url = String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", mAppid, mAppSecret);
			String result = PayHttpRequestUtil.getInstance().sendGetRequestReturnString(url, null);

			// A null body and an empty body both count as failure.
			if (TextUtils.isEmpty(result)) {
				sendError(99999, PayCode.ResultStatus.get(99999));
			} else {
				sendSuccess(result);
			}
		} catch (Exception e) {
			e.getStackTrace();
			sendError(99999, PayCode.ResultStatus.get(99999));
		}
	}

	private void sendError(int errno, String err) {
		if (mWXGetAccessTokenListener != null) {
			mWXGetAccessTokenListener.error(errno, err);
		}
	}

	private void sendSuccess(String result) {
		if (mWXGetAccessTokenListener != null) {
			mWXGetAccessTokenListener.success(result);
		}
	}

}
