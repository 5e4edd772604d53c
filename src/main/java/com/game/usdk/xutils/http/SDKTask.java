/*
 * Runs one HTTP request off the main thread and delivers the response string to a Callback,
 * showing the optional dialog before the request and dismissing it afterwards or on cancel. A
 * non-null postBody sends JSON; otherwise params go out as query or form fields.
 */
package com.game.usdk.xutils.http;

import android.app.Dialog;

import com.game.usdk.xutils.tools.log.LoggerU;
import com.game.usdk.xutils.tools.net.HttpUtils;

import java.util.HashMap;

public class SDKTask extends SDKAsyncTask {
	private String url;
	private HashMap<String, String> params;
	private String postBody;
	private Dialog dialog;
	private Callback callback;
	private String method;


	public SDKTask(String method, String url, HashMap<String, String> params, Callback callback, Dialog dialog) {
		this.url = url;
		this.params = params;
		this.dialog = dialog;
		this.callback = callback;
		this.method = method;
	}

	public SDKTask(String method, String url, String postBody, Callback callback, Dialog dialog) {
		this.url = url;
		this.postBody = postBody;
		this.dialog = dialog;
		this.callback = callback;
		this.method = method;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (dialog != null) {
				// A dialog still showing from an earlier task is dismissed first, so show() starts
				// it afresh.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// Clearing the reference affects only this task; the HttpTask still holds the same
			// dialog for later requests.
			dialog = null;
		}
		LoggerU.d("post方式请求，resp ---> " + s);
		callback.callback(s);
	}


	@Override
	protected String doInBackground(String... params) {
		String resp;
		// this.params reads the field, because the varargs parameter of the same name shadows it.
		if (HttpUtils.METHOD_GET.equals(method)) {
			//GET请求
			resp = HttpUtils.get(url, this.params);
		} else {
			if (postBody != null) {
				//Post请求的json格式
				resp = HttpUtils.postJson(url, postBody);
			} else {
				//Post请求的表单格式
				resp = HttpUtils.post(url, this.params);
			}
		}
		return resp;
	}
}
