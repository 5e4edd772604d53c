/*
 * Wraps each sign-in and account query in a single request built with HttpTransactionBuilder. The
 * caller's HttpCallback and parse-target class are passed straight through, and device or platform
 * fields from PhoneData are added before build().execute() starts the request. No state is kept
 * between calls, so the methods can be used in any order. Results reach the caller only through
 * the callback, parsed into the given ResponseCluster subclass.
 */
package com.elnezo.http;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.apache.http.cookie.Cookie;

/** 登陆中使用到的请求处理类 */
public class SigninProxy {
	/** 普通登录 */
	public void signIn(List<Cookie> cookies, String username, String password,
			String captchacode, HttpCallback callBack, Context context,
			Class<? extends ResponseCluster> clazz) {
		HttpTransactionBuilder builder = new HttpTransactionBuilder(context);
		builder.setURL("https://passport.sdk.example/clientapi/login")
				.putParam("username", username).putParam("password", password)
				.putParam("mid", PhoneData.MID)
				.setCookie(cookies).setParseTo(clazz)
				.setCallback(callBack);
		// The captcha field is added only for a non-empty code. Both null and "" skip it, so an
		// attempt without a captcha sends just username, password and mid.
		if (!TextUtils.isEmpty(captchacode)) {
			builder.putParam("captcha_code", captchacode);
		}
		// build() runs after the optional captcha parameter has been added, so that parameter is
		// part of the request.
		builder.build().execute();
	}

	/** 使用passid和token自动登录 */
	public void signInAuto(String passId, String token,
			HttpCallback callBack , Context context, Class< ? extends ResponseCluster> clazz) {
		// Unlike the other sign-in calls, this one goes to the assistant host and sends no mid.
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk.example/index.php?c=member&d=autoLogin")
				.setParseTo(clazz)
				.putParam("passid", passId).putParam("token", token).setCallback(callBack).build().execute();
	}
	
	/** 使用Cookie自动登录 */
	public void signInAuto(String signincookie, HttpCallback callBack,
			Context context, Class<? extends ResponseCluster> clazz) {
		// This overload sends the stored sign-in cookie string through setHeader instead of a
		// cookie list, and sends no credentials.
		new HttpTransactionBuilder(context).setURL("https://passport.sdk.example/clientapi/authorize")
				.putParam("mid", PhoneData.MID)
				.setParseTo(clazz).setHeader(signincookie).setCallback(callBack).build().execute();
	}
	/** 使用令牌自动登录 */
	public void signInAutoWithToken(String passid,String token, HttpCallback callBack,
			Context context, Class<? extends ResponseCluster> clazz) {
		// The token goes out under the parameter name "access", not "token" as in the passid
		// overload of signInAuto.
		new HttpTransactionBuilder(context).setURL("https://passport.sdk.example/clientapi/authorize/upgrade")
				.setParseTo(clazz)
				.putParam("passid", passid).putParam("access", token)
				.putParam("mid", PhoneData.MID).setCallback(callBack).build().execute();
		
	}
	/** 获取用户信息 */
	public void  getUserInfo(String data,String actionType,String cookie,
			HttpCallback callBack,Context context, Class<? extends ResponseCluster> clazz) {
		// data and actionType are passed through unchanged, and the cookie string goes in as a
		// header, as in the cookie-based auto sign-in.
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk.example/index.php?c=apiGameSdk&d=getGameUserInfo")
				.putParam("platform", PhoneData.PLATFORM)
				.putParam("belong", PhoneData.BELONG)
				.putParam("data", data)
				.putParam("actionType", actionType)
				.setParseTo(clazz).setHeader(cookie)
				.setCallback(callBack)
				.build().execute();
	}
	
	/** 获取金币数 */
	public void  getCoinNum(String datas,String cookie,HttpCallback callBack,Context context,
			Class<? extends ResponseCluster> clazz) {
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk.example/index.php?c=apiGameSdk&d=getUserCoinNum")
				.putParam("platform", PhoneData.PLATFORM)
				.putParam("belong", PhoneData.BELONG)
				.putParam("data", datas)
				.setParseTo(clazz).setHeader(cookie).setCallback(callBack).build().execute();
	}
}
