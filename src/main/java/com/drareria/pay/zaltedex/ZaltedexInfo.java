/*
 * Wraps a JSON object of payment parameters and returns it unchanged through getInfo.
 */
package com.drareria.pay.zaltedex;

import org.json.JSONObject;

/**
 * 盛付通的支付信息
 */
public final class ZaltedexInfo implements ZaltedexInfoIface {

	/**
	 * 支付参数
	 */
	public JSONObject payInfo;

	@Override
	public Object getInfo() {
		return payInfo;
	}

}
