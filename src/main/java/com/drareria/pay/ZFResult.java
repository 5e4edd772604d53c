package com.drareria.pay;

import com.drareria.pay.listener.PayResult;

public class ZFResult {

	/**
	 * 支付回调接口，
	 * 
	 * @param payResult
	 * @param result 支付宝返回信息
	 */
	public static String result(PayResult payResult, String result) {
		return payResult.getResult(result);

	}
}
