/*
 * Checks connectivity through ConnectivityManager and sorts callback codes. Only exactly 200
 * counts as success, so other 2xx statuses and all 6001xx codes count as failure.
 */
package com.elnezo.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	/** 当前是否有已连接的网络 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 请求是否成功返回了数据（HTTP 200），业务code由调用方自己判断 */
	public static boolean isSuccessResponseCode(int code) {
		return code == HttpConstants.SUCCESS;
	}
}
