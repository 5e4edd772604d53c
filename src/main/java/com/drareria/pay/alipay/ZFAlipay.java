/*
 * Runs an Alipay PayTask on a new thread with PayInfo's string and reports the parsed status code:
 * 9000 goes to paySuccess with the raw result, any other number goes to payError, and a
 * non-numeric code goes to error 99999. pay calls payBefore, starts the thread and returns null at
 * once, so the later callbacks arrive on the worker thread.
 */
package com.drareria.pay.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.drareria.pay.ZFResult;
import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.PayInfo;
import com.drareria.pay.listener.ZFPay;
import com.drareria.pay.utils.PayCode;

public class ZFAlipay extends ZFPay implements IZFPay {

	private Activity mActivity;
	private PayInfo mInfo;

	/**
	 * 构造函数，初始化支付信息
	 * 
	 * @param activity 当前app的Activity上下文
	 * @param aiInfo 支付宝的支付信息
	 */
	public ZFAlipay(Activity activity, PayInfo aiInfo) {
		mActivity = activity;
		mInfo = aiInfo;
	}

	@Override
	public String pay() {
		try {
			sendPayBefore();

			new Thread() {

				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(mActivity);

					// getInfo must return a String for this cast to succeed.
					String result = alipay.pay((String) mInfo.getInfo());
					try {
						String resultCode = ZFResult.result(new AlipayResult(), result);
						int code = Integer.parseInt(resultCode);
						if (code == 9000) {
							sendPaySuccess(result);
						} else {
							// 未知的状态码按系统错误处理
							code = PayCode.ResultStatus.containsKey(Integer.parseInt(resultCode)) ? Integer.parseInt(resultCode) : 99999;
							sendPayError(code, PayCode.ResultStatus.get(code));
						}
					} catch (NumberFormatException e) {
						// 系统错误
						sendError(99999, PayCode.ResultStatus.get(99999));
					}
				}
			}.start();
		} catch (Exception e) {
			// 系统错误
			sendError(99999, PayCode.ResultStatus.get(99999));
		}
		return null;
	}

}
