/*
 * Parses code, msg and the token from the data field; optString gives an empty token when data is
 * missing, and text that is not valid JSON sets code 404.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

/**
 * 授权接口返回
 * 
 */
public class TokenCallResult extends BaseRequestResult {

	public String token;

	@Override
	public void fill(String json) throws Exception {
		try {
			JSONObject jObj = new JSONObject(json);
			this.code = jObj.optInt("code");
			this.msg = jObj.optString("msg");
			this.token = jObj.optString("data");
		} catch (Exception e) {
			this.code = 404;
			this.msg = "返回解析出错";
		}
	}

}
