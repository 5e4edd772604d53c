package com.elnezo.http;

import android.content.Context;

public class QQProxy {

    /**
     * qq登录
     * @param appid qq应用id
     * @param token qq回调Token
     * @param callback
     * @param context
     * @param clazz
     */
	public void qqSignIn(String appid, String token, HttpCallback callback, Context context, Class<? extends ResponseCluster> clazz) {
		new HttpTransactionBuilder(context).setURL("https://passport.example/clientapi/qq/remote")
			.putParam("appid", appid)
                .putParam("mid", PhoneData.MID)
			.putParam("access_token", token)
			.setParseTo(clazz)
			.setCallback(callback)
			.build()
			.execute();
	}

}
