/*
 * Sends an action log to the server. commitAction builds a JSON envelope with the action code, the
 * user id, an optional trade id and SDK info, encodes it with DataUtils.strCode and posts it as
 * "data" together with the platform. The response is parsed into ActionResult, which keeps only
 * code and msg.
 */
package com.elnezo.util;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.account.model.Account;
import com.elnezo.account.model.AccountBaseCallResult;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

import org.json.JSONException;
import org.json.JSONObject;

public class NetActionController {
	/**
	 * If parsing fails, fill sets code -1 and a fixed error message, so a bad body gives a result
	 * instead of an exception; a missing "code" reads as 0 through optInt.
	 */
	public static class ActionResult extends AccountBaseCallResult {

		@Override
		public void fill(String jsonString) throws Exception {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				this.code = jsonObject.optInt("code");
				this.msg = jsonObject.optString("msg");
			} catch (Exception e) {
				this.code = -1;
				this.msg = "返回解析出错";
			}
		}
	}

	public static void commitAction(int action, String message, String gameId, Context context) {
		String data = null;
		try {
			JSONObject body = new JSONObject();
			// The action is sent as a string, so 3 becomes "3".
			body.put("action", action + "");
			body.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, context));
			// The message goes under "tradeId" only when it is non-empty.
			if (!TextUtils.isEmpty(message)) {
				body.put("tradeId", message);
			}
			JSONObject json = new JSONObject();
			json.put("request", body);
			json.put("sdkInfo", DataUtils.getSDKInfo(gameId, context));
			data = DataUtils.strCode(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Nothing is sent if building the JSON failed.
		if (!TextUtils.isEmpty(data)) {
			HttpTransactionBuilder httpBuilder = new HttpTransactionBuilder(context);
			httpBuilder.setURL("http://api.example/index.php?c=sdkApi&d=saveLog");
			httpBuilder.putParam("data", data);
			httpBuilder.putParam("platform", PhoneData.PLATFORM);
			httpBuilder.setParseTo(ActionResult.class);
			httpBuilder.setCallback(new HttpCallback() {

				@Override
				public void callback(int responseCode, ResponseCluster callback) {

					// The result is cast to ActionResult only after NetUtils accepts the HTTP
					// response code.
					boolean ifListOk = NetUtils.isSuccessResponseCode(responseCode);
					if (ifListOk) {
						ActionResult sdkInitResult = (ActionResult) callback;
						if (sdkInitResult != null) {
							if (sdkInitResult.code == 0) {

							}
						}
					}
				}
			});
			// execute starts the transaction, and the callback above runs when the response
			// arrives.
			httpBuilder.build().execute();
		}
	}

}
