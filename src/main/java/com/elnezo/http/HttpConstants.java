/*
 * Defines the response codes passed to HTTP callbacks: 200 for success and a block of 6001xx codes
 * for local and network failures.
 */
package com.elnezo.http;

public class HttpConstants {
	public final static int SUCCESS = 200; // 成功并返回了数据

	public final static int NETWORK_ERROR = 600100; // 返回非200的状态码

	public final static int NETWORK_UNAVAILABLE = 600101; // 网络不可用

	public final static int NETWORK_EXCEPTION = 600102; // 网络请求异常

	public final static int BUSINESS_ERROR = 600103; // 数据处理异常
	
	public final static int TIMEOUT_ERROR = 600104; //连接超时
}
