package com.game.usdk.xutils.http.response;

/**
 * The body of the unified SDK's server: code 1 is success, msg tells why not.
 */
public class NormalResp {
	public int code;
	public String msg;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
