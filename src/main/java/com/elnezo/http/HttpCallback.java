/*
 * Single-method listener receiving the final code and the filled parse object.
 */
package com.elnezo.http;

/**
 * 回调终止发送消息
 * 
 */
public interface HttpCallback {
	void callback(int code, ResponseCluster results);
}
