/*
 * Sends the requests used during registration: username registration, asking whether a captcha
 * must be shown, fetching a token and checking whether a name is taken. Each method builds one
 * HttpTransactionBuilder request that carries PhoneData.MID and hands the reply, parsed into the
 * given class, to the caller's HttpCallback. No state is kept. The three check calls set GET,
 * while register leaves the builder's default method.
 */
package com.elnezo.http;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/** 注册时使用到的请求处理类 */
public class SignupProxy {
	/** 普通注册 */
	public void register(List<Cookie> cookies, String username, String password,
			String identityid, String captchacode, HttpCallback callBack,
			Context context, Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		builder.setURL("https://passport.sdk.example/clientapi/reg/Username")
				.putParam("username", username).putParam("password", password)
				.putParam("identityId", identityid)
				.putParam("mid", PhoneData.MID)
				.setParseTo(clazz).setCookie(cookies)
				.setCallback(callBack);
		// As in sign-in, captcha_code is sent only for a non-empty code.
		if (!TextUtils.isEmpty(captchacode)) {
			builder.putParam("captcha_code", captchacode);
		}
		builder.build().execute();
	}
	
	/** 是否显示验证码 */
	public void isShowCapcode(HttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		// Needs no cookie; only mid is sent, as a GET.
		new HttpTransactionBuilder(context).setURL("https://passport.sdk.example/clientapi/check/IsShowCapCode")
				.putParam("mid", PhoneData.MID).setParseTo(clazz)
				.setMethod(HttpTransactionBuilder.Method.GET).setCallback(callBack).build().execute();
	}
	
	/** 获取令牌 */
	public void getToken( Cookie cookie, HttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		// setCookie takes a list, so the single cookie is wrapped in a one-element list.
		List<Cookie> cookies = new ArrayList<Cookie>();
		cookies.add(cookie);
		new HttpTransactionBuilder(context).setURL("https://passport.sdk.example/clientapi/check/AutoMakeToken")
				.putParam("mid", PhoneData.MID).setParseTo(clazz)
				.setCookie(cookies).setMethod(HttpTransactionBuilder.Method.GET).setCallback(callBack).build().execute();
	}

	/** 重名检测 */
	public void checkRepetitionName( Cookie cookie, String username,
			HttpCallback callBack, Context context, Class<? extends ResponseCluster> clazz) {
		List<Cookie> cookies = new ArrayList<Cookie>();
		cookies.add(cookie);
		// The name to check is sent under the key "value".
		new HttpTransactionBuilder(context).setURL("https://passport.sdk.example/clientapi/check/CheckRepetitionName")
				.putParam("value", username).putParam("mid", PhoneData.MID)
				.setCookie(cookies).setParseTo(clazz).setMethod(HttpTransactionBuilder.Method.GET)
				.setCallback(callBack).build().execute();
	}
}
