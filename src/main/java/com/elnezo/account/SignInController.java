/*
 * Starts password, saved-cookie and token sign-in through SigninProxy, and builds the HttpCallback
 * that all three methods and QQController use to finish a sign-in. On an HTTP 200 whose result is
 * ok, that callback stores the returned sign-in cookie and then asks for user info. In every other
 * case it reports failure through signInCallBack. The captcha cookie fields and the success
 * helpers come from SignUpController.
 */
package com.elnezo.account;

import android.content.Context;

import com.elnezo.account.model.Account;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 登录：帐号密码登录、Cookie自动登录、令牌自动登录；验证码与注册共用
 */
class SignInController extends SignUpController {

	private SigninProxy proxy = new SigninProxy();
	private Context mContext;

	public SignInController(Context context) {
		super(context);
		mContext = context;
	}

	/** 帐号密码登录，带上验证码的会话Cookie */
	public void signIn(String username, String password, String captchacode, SigninCallBack callBack) {
		// Only the captcha cookies that have been set are sent; if neither is set the list is
		// empty.
		List<Cookie> cookies = new ArrayList<Cookie>();
		if (cookieCheck != null) {
			cookies.add(cookieCheck);
		}
		if (cookieCapcode != null) {
			cookies.add(cookieCapcode);
		}
		proxy.signIn(cookies, username, password, captchacode,
				signInResult(ACTION_LOGIN, callBack), mContext, SigninCallResult.class);
	}

	/** 使用保存的登录Cookie自动登录 */
	public void signInAuto(SigninCallBack callBack) {
		proxy.signInAuto(Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, mContext),
				signInResult(ACTION_LOGIN_AUTO, callBack), mContext, SigninCallResult.class);
	}

	/** 使用令牌自动登录 */
	public void signInAutoWithToken(String token, String passid, SigninCallBack callBack) {
		proxy.signInAutoWithToken(passid, token,
				signInResult(ACTION_LOGIN_AUTO, callBack), mContext, SigninCallResult.class);
	}

	/** 登录请求成功后保存Cookie并获取用户信息，失败时回调失败信息 */
	HttpCallback signInResult(final String actionType, final SigninCallBack callBack) {
		return new HttpCallback() {
			@Override
			public void callback(int responseCode, ResponseCluster response) {
				// This default message covers codes other than 200. For a 200 whose result is not
				// ok, the server's msg replaces it.
				String msg = "网络连接失败，请重试";
				if (NetUtils.isSuccessResponseCode(responseCode)) {
					SigninCallResult result = (SigninCallResult) response;
					if (result.isOk()) {
						// On success the method returns here and skips the failure callback below,
						// handing the same actionType and callBack on to getUserInfo.
						saveSigninCookie(result.signinCookie, mContext);
						getUserInfo(actionType, callBack, mContext);
						return;
					}
					msg = result.msg;
				}
				signInCallBack(callBack, msg, false);
			}
		};
	}
}
