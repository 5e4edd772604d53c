/*
 * Parses code, msg and coinNum from a JSON response; optInt gives 0 for a missing field, and text
 * that is not valid JSON sets code 404 with an error message, so isOk returns false.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

/**
 * 金币接口返回
 * 
 */
public class CoinCallResult extends BaseRequestResult {

	public int coinNum;

	@Override
	public void fill(String json) throws Exception {
		try {
			JSONObject jObj = new JSONObject(json);
			this.code = jObj.optInt("code");
			this.msg = jObj.optString("msg");
			this.coinNum = jObj.optInt("coinNum");
		} catch (Exception e) {
			this.code = 404;
			this.msg = "返回解析出错";
		}
	}

}
