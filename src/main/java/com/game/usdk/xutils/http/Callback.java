/*
 * Receives one response as raw text through its single method.
 */
package com.game.usdk.xutils.http;

public interface Callback {

	void callback(String resp);
}
