/*
 * Receives a network task's raw response text, or an error code and message.
 */
package com.drareria.pay.wxpay;

/**
 * 微信启动网络请求线程Task的返回
 */
public interface WXTaskListener {
	public void success(String result);

	public void error(int errno, String error);
}
