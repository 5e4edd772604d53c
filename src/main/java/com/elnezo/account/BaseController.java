/*
 * Holds the sign-in logic shared by account controllers. getUserInfo sends an encoded sdkInfo
 * request with the stored sign-in cookie. On a successful, ok response, saveSuccessResult copies
 * the returned user fields into Account storage, with the registration type chosen by the action
 * type. After each response the caller's SigninCallBack runs first, and then the signed-in flag is
 * written as "1" or "0". The nested AccountSignInProxy exposes Account's inherited storage
 * methods, and a separate pair of methods keeps a cookie in default SharedPreferences.
 */
package com.elnezo.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elnezo.account.floating.EventDialogManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.UserInfoCallResult;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseController {

	/**
	 * 进行帐号绑定的请求类型
	 */
	public static final String ACTION_REGISTER = "1";
	
	/**
	 * 进行账号登录
	 */
	public static final String ACTION_LOGIN = "2";
	
	/**
	 * 自动登录
	 */
	public static final String ACTION_LOGIN_AUTO = "3";
	
	/**
	 * QQ登录
	 */
	public static final String ACTION_LOGIN_QQ = "4";

	/**
	 * 保存请求 成功后的返回值
	 * @param result 用户信息请求结果
	 * @param context
	 */
	protected void saveSuccessResult(UserInfoCallResult result,Context context){
		AccountSignInProxy accountSignInProxy = new AccountSignInProxy();
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_USERNAME, result.userInfo.uName,context);
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_USERID,result.userInfo.uId,context);
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_PASSID,result.userInfo.passid,context);
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_AVATARURL,result.userInfo.avatarURL,context);
		// regType is written only when present, so an empty value keeps the one already stored.
		if(!TextUtils.isEmpty(result.userInfo.regType))
			accountSignInProxy.setUserInfoProxy(Account.INFOKEY_REGTYPE,result.userInfo.regType,context);
		// HASPHONE is "0" when the phone is empty or the literal "0", and "1" otherwise; the raw
		// phone is still stored as given.
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_HASPHONE,(TextUtils.isEmpty(result.userInfo.phone) || "0".equals(result.userInfo.phone) ? "0":"1"),context);
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_PHONENUMBER,result.userInfo.phone,context);
		accountSignInProxy.saveSigninedUsernameProxy(result.userInfo.uName,context);
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_COINNUM,result.userInfo.coinNum+"",context);
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_ISREALNAME, result.userInfo.isRealName+"",context);
		// The event content goes to a static field, shared by all users of EventDialogManager
		// until the next successful sign-in overwrites it.
		EventDialogManager.eventContent = result.eventContent;
	}
	
	protected void changeSigninStatus(boolean isSuccess,Context context){
		AccountSignInProxy accountSignInProxy = new AccountSignInProxy();
		accountSignInProxy.setUserInfoProxy(Account.INFOKEY_SIGNIN, isSuccess ? "1":"0", context);
	}

	class AccountSignInProxy extends Account{
		
		public void setUserInfoProxy(int key_type, String key_value,Context context){
			setUserInfo(key_type, key_value, context);
		}
		public void saveSigninedUsernameProxy(String userName,Context context){
			saveSigninedUsername(userName, context);
		}
		
	}

	public void saveSigninCookie(String cookie, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, under the local cookie key, which differs from the
		// INFOKEY_SIGNINCOOKIE key that getUserInfo reads through Account.
		editor.putString(Account.INFOKEY_SIGNINCOOKIE_LOCAL, cookie).commit();
	}
	
	public String getSigninCookie(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" when no cookie was saved.
		return preferences.getString(Account.INFOKEY_SIGNINCOOKIE_LOCAL, "");
	}
	
	/************************************* 登录模块 逻辑  管理 *********************************************/

	/**
	 * 最终登录 获取用户信息的请求
	 * @params actionType 登录方式
	 * @callBack 是否登陆成功或者失败回调
	 * @mContext 上下文
	 */
	protected void getUserInfo(final String actionType, final SigninCallBack callBack, final Context mContext) {
		String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, mContext);
		String datas = null;
		try {
			JSONObject rootObject = new JSONObject();
			rootObject.put("sdkInfo",DataUtils.getSDKInfo(new com.elnezo.account.floating.utils.PreferenceManager(mContext).getGameId(),mContext));
			datas = DataUtils.strCode(rootObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SigninProxy proxy = new SigninProxy();
		// If encoding failed and datas is empty, no request is made and the callback is never
		// invoked.
		if (!TextUtils.isEmpty(datas)) {
			// QQ sign-in is sent as a normal login and is told apart only after the response, when
			// regType is set to "1". Login and register set "0", while auto login keeps whatever
			// the server returned.
			String type = actionType;
			if(actionType.equals(ACTION_LOGIN_QQ)){
				type = ACTION_LOGIN;
			}
			proxy.getUserInfo(datas, type, cookie, new HttpCallback() {
				@Override
				public void callback(int responseCode, ResponseCluster arg1) {
					boolean success = false;
					// This default is reported when the response code is not a success; any
					// non-null result replaces it with the server's msg, even when isOk is false.
					String msg = "网络连接失败，请重试";
					boolean isSuccess = NetUtils.isSuccessResponseCode(responseCode);
					if (isSuccess) {
						UserInfoCallResult userInfoCall = (UserInfoCallResult)arg1;
						if (userInfoCall != null && userInfoCall.isOk()) {
							success = true;
							if(actionType.equals(ACTION_LOGIN_QQ)){
								userInfoCall.userInfo.regType = "1";
							}
							if(actionType.equals(ACTION_LOGIN) || actionType.equals(ACTION_REGISTER)){
								userInfoCall.userInfo.regType = "0";
							}
							saveSuccessResult(userInfoCall, mContext);
						}
						if (userInfoCall != null)
							msg = userInfoCall.msg;
					}
					// The callback runs before changeSigninStatus, so code inside it still sees
					// the previous stored signed-in flag.
					if (callBack != null)
						signInCallBack(callBack, msg, success);
					changeSigninStatus(success,mContext);
				}
			}, mContext, UserInfoCallResult.class);
		}
	}

	protected void signInCallBack(SigninCallBack callBack, String msg, boolean b) {
		if (callBack != null) {
			callBack.callback(b, msg);
		}
	}
	
	public interface SigninCallBack {
		public void callback(boolean success, String msg);
	}
}
