/*
 * Reads the resultStatus value out of a semicolon-separated payment result string and strips its
 * braces. A null input or one with no resultStatus part gives an empty string.
 */
package com.drareria.pay.alipay;

import com.drareria.pay.listener.PayResult;

/**
 * 支付宝同步返回结果的解析，如resultStatus={9000};memo={...};result={...}
 */
public class AlipayResult implements PayResult {

	/** 返回resultStatus的值 */
	@Override
	public String getResult(String payInfo) {
		if (payInfo == null) {
			return "";
		}
		for (String part : payInfo.split(";")) {
			if (part.startsWith("resultStatus=")) {
				return part.substring("resultStatus=".length()).replace("{", "").replace("}", "");
			}
		}
		return "";
	}
}
