/*
 * Runs QQ sign-in in two steps: the Tencent SDK login yields an access_token, and QQProxy sends
 * that token with the app id to the server. The reply goes to SignInController.signInResult tagged
 * ACTION_LOGIN_QQ, so QQ logins share the cookie saving, user-info fetch and failure reporting of
 * the other logins. An SDK error or a cancel reports failure to the callback directly.
 */
package com.elnezo.account;

import android.app.Activity;
import android.content.Context;

import com.elnezo.account.model.SigninCallResult;
import com.elnezo.http.QQProxy;
import com.elnezo.util.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ登录：QQ授权得到access_token后登录通行证，再获取用户信息
 */
public class QQController {

	public void signInWithQQ(final Activity activity, final BaseController.SigninCallBack callBack) {
		final Context context = activity.getApplicationContext();
		final String appId = activity.getString(Utils.getString(activity, "qq_appid"));
		Tencent.createInstance(appId, context).login(activity, "all", new IUiListener() {
			@Override
			public void onComplete(Object response) {
				String token = ((JSONObject) response).optString("access_token");
				SignInController controller = new SignInController(context);
				new QQProxy().qqSignIn(appId, token,
						controller.signInResult(BaseController.ACTION_LOGIN_QQ, callBack), context, SigninCallResult.class);
			}

			@Override
			public void onError(UiError error) {
				callBack.callback(false, error.errorMessage);
			}

			@Override
			public void onCancel() {
				callBack.callback(false, "QQ登录已取消");
			}
		});
	}
}
