package com.game.usdk.xutils.http;

public interface GameSDKCallback {

	/**
	 * @param data the body's data as JSON text
	 */
	void onSuccess(String data, String msg);

	void onError(int code, String msg);

	void onNetError(String error);
}
