/*
 * Parses only code and msg from a JSON response, and falls back to code 404 with a fixed error
 * message when the text is not valid JSON.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

/**
 * 通用接口返回
 * 
 */
public class CommonCallResult extends BaseRequestResult {

	@Override
	public void fill(String json) throws Exception {
		try {
			JSONObject jObj = new JSONObject(json);
			this.code = jObj.optInt("code");
			this.msg = jObj.optString("msg");
		} catch (Exception e) {
			this.code = 404;
			this.msg = "返回解析出错";
		}
	}

}
