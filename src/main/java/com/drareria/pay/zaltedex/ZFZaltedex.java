/*
 * Starts a payment through the SMC SDK and maps its outcome to the shared listener. pay verifies
 * the APK certificate when ConfigUtil's stage is PROD, requires getInfo to return a JSONObject,
 * and then calls SMCPaymentClient.performPay with a callback held by this instance. The callback
 * reports success with the raw result JSON, or payError with the SDK's code and msg.
 */
package com.drareria.pay.zaltedex;

import android.app.Activity;

import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.ZFPay;
import com.drareria.pay.utils.PayCode;
import com.zaltedex.smc.sdk.SMCHelper;
import com.zaltedex.smc.sdk.callback.AbstractPaymentCallback;
import com.zaltedex.smc.sdk.callback.IDispatcherCallback;
import com.zaltedex.smc.sdk.common.enums.Stage;
import com.zaltedex.smc.sdk.pay.SMCPaymentClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 盛付通支付的封装，使用首先确保可以使用盛付通的sdk。
 */
public class ZFZaltedex extends ZFPay implements IZFPay {

	private Activity mActivity;
	private ZaltedexInfoIface mInfo;
	private IDispatcherCallback callback = new AbstractPaymentCallback() {
		@Override
		protected void onPaymentFinished(String resultJson) {
			try {
				JSONObject joResult = new JSONObject(resultJson);
				// The JSON is parsed before isSuccess is consulted, so malformed text or a missing
				// code or msg gives 6001, and a non-numeric code gives 4000.
				if (isSuccess()) {
					sendPaySuccess(resultJson);
				} else {
					// 使用盛付通返回的错误码和信息
					sendPayError(Integer.parseInt(joResult.get("code").toString()), joResult.get("msg").toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendPayError(6001, PayCode.ResultStatus.get(6001));
			} catch (Exception e) {
				e.printStackTrace();
				sendPayError(4000, PayCode.ResultStatus.get(4000));
			}

		}
	};

	/**
	 * 构建盛付通支付sdk
	 * 
	 * @param activity 当前SDK所在的上下文
	 * @param zaltedexInfo 盛付通的交互参数信息
	 */
	public ZFZaltedex(Activity activity, ZaltedexInfoIface zaltedexInfo) {
		mActivity = activity;
		mInfo = zaltedexInfo;
	}

	@Override
	public String pay() {
		try {
			sendPayBefore();

			// 线上环境验证签名
			if (ConfigUtil.getInstance(mActivity).getTargetStage() == Stage.PROD) {
				if (!SMCHelper.getInstance(mActivity).verifyAPKCert()) {
					sendError(70000, PayCode.ResultStatus.get(70000));
					return null;
				}
			}

			// A null info gives 4001. A value that is not a JSONObject fails the cast below, and
			// the outer catch reports 99999.
			if (mInfo.getInfo() == null) {
				// 无效的支付参数
				sendError(4001, PayCode.ResultStatus.get(4001));
				return null;
			}

			// 调用SDK方式进行做支付
			SMCPaymentClient.performPay(mActivity, callback, (JSONObject) mInfo.getInfo(), ConfigUtil.getInstance(mActivity).getTargetStage());

		} catch (Exception e) {
			e.printStackTrace();
			// 系统错误
			sendError(99999, PayCode.ResultStatus.get(99999));
		}

		return null;
	}

}
