/*
 * Holds a signed parameter string that getInfo returns unchanged, for the Alipay payment path.
 */
package com.drareria.pay.alipay;

import com.drareria.pay.listener.PayInfo;

/**
 * 支付宝的支付信息
 */
public final class AlipayInfo implements PayInfo {

	/**
	 * 签过名的参数信息
	 */
	public String signedParam;

	@Override
	public String getInfo() {
		return signedParam;
	}

}
