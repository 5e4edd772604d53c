package com.drareria.pay;

/**
 * 支付结果回调接口
 * 
 */
public interface PayCallback {

	/**
	 * 此方法会在主线程里回调。
	 *
	 * success->是否支付成功;error->结果码
	 */
	void payResult(boolean success, String error);
}
