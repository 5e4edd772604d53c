/*
 * Wraps SDKTask so callers can send GET, form POST or JSON POST requests with an optional loading
 * dialog, and one dialog instance is passed to every task this object starts. For get and post,
 * the raw response is unwrapped in two layers: an outer LogResp envelope, then its result as a
 * NormalResp whose code picks onSuccess, onError or onNetError. postJson skips this step and
 * passes the raw string to the caller's Callback.
 */
package com.game.usdk.xutils.http;

import android.app.Dialog;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.game.usdk.xutils.http.response.LogResp;
import com.game.usdk.xutils.http.response.NormalResp;
import com.game.usdk.xutils.http.utils.LoadingBuilder;
import com.game.usdk.xutils.tools.log.LoggerU;
import com.game.usdk.xutils.tools.net.HttpUtils;

import java.util.HashMap;

public class HttpTask<T> {
	/**
	 * 正常响应码
	 */
	public final static int RET_OK = 1;

	private Context context;
	private Dialog dialog;

	public HttpTask(Context context, boolean showDialog, boolean dialogCancelable) {
		this.context = context.getApplicationContext();
		if (showDialog && context != null) {
			// The dialog is built from the passed context rather than the stored application
			// context.
			this.dialog = LoadingBuilder.createDialog(context, "Loading...");
			this.dialog.setCancelable(dialogCancelable);
		}
	}

	public HttpTask(Context context, boolean dialogCancelable) {
		this(context, true, dialogCancelable);
	}

	public HttpTask(Context context) {
		this(context, true, false);
	}

	public void get(String apiUrl, HashMap<String, String> map, GameSDKCallback callback) {
		request(HttpUtils.METHOD_GET, apiUrl, map, callback);
	}

	public void post(String apiUrl, HashMap<String, String> map, GameSDKCallback callback) {
		request(HttpUtils.METHOD_POST, apiUrl, map, callback);
	}

	public void postJson(String apiUrl, String postBody, Callback callback) {
		requestJson(HttpUtils.METHOD_POST, apiUrl, postBody, callback);
	}


	private void requestJson(String method, String apiUrl, String postBody, final Callback callback) {
		SDKTask task = new SDKTask(method, apiUrl, postBody, callback, dialog);
		task.asyncExecute();
	}

	private void request(String method, String apiUrl, HashMap<String, String> map, final GameSDKCallback callback) {
		SDKTask task = new SDKTask(method, apiUrl, map, new Callback() {
			@Override
			public void callback(String resp) {
				LoggerU.d("httpTask -> request() => resp:" + resp);
				LogResp logResp = JSON.parseObject(resp, LogResp.class);
				if (logResp.isSucc()) {
					try {
						NormalResp normalResp = JSON.parseObject(logResp.result, NormalResp.class);
						if (normalResp.getCode() == RET_OK) {
							// The result is parsed a second time as a generic object so the data
							// field can be passed on as its raw JSON text, whatever its shape.
							JSONObject jsonObject = JSONObject.parseObject(logResp.result);
							String dataStr = jsonObject.getString("data");
							callback.onSuccess(dataStr, normalResp.getMsg());
						} else {
							callback.onError(normalResp.getCode(), normalResp.getMsg());
						}
					} catch (Exception e) {
						e.printStackTrace();
						callback.onNetError(logResp.error);
					}
				} else {
					callback.onNetError(logResp.error);
				}
			}
		}, dialog);
		task.asyncExecute();
	}
}
