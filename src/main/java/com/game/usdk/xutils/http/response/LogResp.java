package com.game.usdk.xutils.http.response;

/**
 * The transport result of one request: succ with the body as result, else the error.
 */
public class LogResp {
	public boolean succ;
	public String result;
	public String error;

	public boolean isSucc() {
		return succ;
	}
}
