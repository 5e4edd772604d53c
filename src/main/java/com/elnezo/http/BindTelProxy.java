/*
 * Wraps each phone endpoint in one HttpTransactionBuilder POST: every method adds the static MID
 * parameter, sends the caller's cookie string as a cookie header, parses the reply into a new
 * instance of clazz and hands it to callBack on the main thread. The methods share no state and
 * never call each other, so any order between the steps is left to their callers.
 */
package com.elnezo.http;

import android.content.Context;

public class BindTelProxy {
	
	/**
	 * 编辑或绑定第一步获取一个短信验证码
	 * @param cookie
	 * @param tel
	 * @param callBack
	 * @param mContext
	 */
	public void sendBindCode(String cookie, String tel, HttpCallback callBack,Context mContext,Class<? extends ResponseCluster> clazz) {
		// A null cookie leaves the header out, because the transaction adds it only when non-null.
		new HttpTransactionBuilder(mContext).setURL("https://passport.example/clientapi/phone/sendBindCode")
			.putParam("phone", tel)
			.putParam("mid", PhoneData.MID)
			.setHeader(cookie)
			.setParseTo(clazz)
			.setCallback(callBack)
			.build()
			.execute();
	}
	
	/**
	 * 重新获取验证码
	 * @param cookie
	 * @param callBack
	 * @param mContext
	 */
	public void sendVerifyCode(String cookie, HttpCallback callBack,Context mContext,Class<? extends ResponseCluster> clazz) {
		// Posts no phone number, only mid plus the cookie header.
		new HttpTransactionBuilder(mContext).setURL("https://passport.example/clientapi/phone/sendVerifyCode")
			.putParam("mid", PhoneData.MID)
			.setHeader(cookie)
			.setParseTo(clazz)
			.setCallback(callBack)
			.build()
			.execute();
	}
	
	/**
	 * 修改/绑定手机，验证第一条短信
	 * @param cookie
	 * @param verifyCode
	 * @param callBack
	 * @param mContext
	 */
	public void checkVerifyCode(String cookie, String verifyCode, HttpCallback callBack,Context mContext,Class<? extends ResponseCluster> clazz) {
		// verifyCode is posted exactly as given; nothing here checks its length or format.
		new HttpTransactionBuilder(mContext).setURL("https://passport.example/clientapi/phone/checkVerifyCode")
			.putParam("verify_code", verifyCode)
			.putParam("mid", PhoneData.MID)
			.setHeader(cookie)
			.setParseTo(clazz)
			.setCallback(callBack)
			.build()
			.execute();
	}
	
	/**
	 * 发送编辑验证码
	 * @param cookie
	 * @param verifyCode
	 * @param callBack
	 * @param mContext
	 */
	public void sendEditCode(String cookie, String tel, String verifyCode, HttpCallback callBack,Context mContext,Class<? extends ResponseCluster> clazz){
		// Unlike sendBindCode, this posts the new phone together with a code received earlier.
		new HttpTransactionBuilder(mContext).setURL("https://passport.example/clientapi/phone/sendEditCode")
			.putParam("phone",tel)
			.putParam("verify_code",verifyCode)
			.putParam("mid", PhoneData.MID)
			.setHeader(cookie)
			.setParseTo(clazz)
			.setCallback(callBack)
			.build()
			.execute();
	}
	
	/**
	 * 绑定手机
	 * @param cookie
	 * @param tel
	 * @param verifyCode
	 * @param callBack
	 * @param mContext
	 * @param clazz
	 */
	public void bindTel(String cookie, String tel, String verifyCode, HttpCallback callBack,Context mContext,Class<? extends ResponseCluster> clazz){
		// Posts the same three parameters as editTel; only the endpoint path differs.
		new HttpTransactionBuilder(mContext).setURL("https://passport.example/clientapi/phone/bind")
			.putParam("phone",tel)
			.putParam("verify_code",verifyCode)
			.putParam("mid", PhoneData.MID)
			.setHeader(cookie)
			.setParseTo(clazz)
			.setCallback(callBack)
			.build()
			.execute();
	}
	
	/**
	 * Same parameters and header as bindTel, sent to the edit endpoint instead of the bind one.
	 */
	public void editTel(String cookie, String tel, String verifyCode, HttpCallback callBack,Context mContext,Class<? extends ResponseCluster> clazz){
		new HttpTransactionBuilder(mContext).setURL("https://passport.example/clientapi/phone/edit")
			.putParam("phone",tel)
			.putParam("verify_code",verifyCode)
			.putParam("mid", PhoneData.MID)
			.setHeader(cookie)
			.setParseTo(clazz)
			.setCallback(callBack)
			.build()
			.execute();
	}
}
