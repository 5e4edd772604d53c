package com.elnezo.account.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 登录接口返回
 * 
 */
public class SigninCallResult extends BaseRequestResult {

	public String signinCookie;

	@Override
	public void fill(String json) throws Exception {
		try {
			JSONObject jObj = new JSONObject(json);
			this.code = jObj.optInt("code");
			this.msg = jObj.optString("msg");
			if (isOk()) {
				// getJSONObject throws when data is missing, so a 200 reply without data ends up
				// as code 404.
				String cookie = jObj.getJSONObject("data").optString("I");
				if (!TextUtils.isEmpty(cookie)) {
					// Stored in cookie form, for example I=abc;HttpOnly.
					this.signinCookie = new StringBuilder("I=").append(cookie)
							.append(";HttpOnly").toString();
				}
			}
		} catch (Exception e) {
			this.code = 404;
			this.msg = "返回解析出错";
		}
	}

}
