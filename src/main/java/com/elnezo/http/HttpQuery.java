/*
 * Performs one blocking HTTP request on the calling thread and returns the outcome as a
 * ResponseResult instead of throwing. A caller gets an instance from prepare, sets url and
 * optionally timeOut and data, then calls execute; the method stays POST because its setter is
 * private. execute checks connectivity first, builds a new DefaultHttpClient with the timeout for
 * both connect and read, and maps the outcome onto four cases: network unavailable, a status equal
 * to HttpConstants.SUCCESS with the body text, any other status, or an exception. The client is
 * shut down in finally.
 */
package com.elnezo.http;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 用来做post提交和get提交 只需要在result里面处理返回结构就好
 * 
 */
public class HttpQuery {

	// 执行请求类型 GET ，POST方式的请求
	public enum Method {
		GET, POST
	};

	private String url;
	private Method method = Method.POST;
	/**
	 * Milliseconds, applied to both the connect and the socket read timeout.
	 */
	private int timeOutMills = 5000;
	/**
	 * A field only so the finally block can shut it down; each execute creates a new client.
	 */
	private DefaultHttpClient mClient;

	private ArrayList<BasicNameValuePair> params;

	private HttpQuery() {
	}

	public static HttpQuery prepare() {
		return new HttpQuery();
	}

	/**
	 * Private, so outside callers cannot move a query off the POST default.
	 */
	private HttpQuery method(Method method) {
		this.method = method;
		return this;
	}

	public HttpQuery url(String url) {
		this.url = url;
		return this;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeoutMill
	 * @return
	 */
	public HttpQuery timeOut(int timeoutMill) {
		this.timeOutMills = timeoutMill;
		return this;
	}

	/**
	 * 将数据放入到platform，data这个特定的格式内来post
	 * 
	 * @param data
	 * @return
	 */
	public HttpQuery data(String data) {
		if (params == null) {
			params = new ArrayList<BasicNameValuePair>();
		}
		// Clearing first makes repeated data calls replace the pairs, always leaving exactly two:
		// platform, then data.
		params.clear();
		params.add(new BasicNameValuePair("platform", PhoneData.PLATFORM));
		params.add(new BasicNameValuePair("data", data));
		return this;
	}

	public ResponseResult execute(Context context) {
		ResponseResult result = new ResponseResult();
		// step1:判断网络情况
		if (!NetUtils.isNetworkAvailable(context)) {
			result.responseCode = HttpConstants.NETWORK_UNAVAILABLE;
			result.msg = "network is unavailable";
			return result;
		}
		// step2:如果网络可用就去请求数据
		try {
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutMills);
			HttpConnectionParams.setSoTimeout(httpParameters, timeOutMills);
			mClient = new DefaultHttpClient(httpParameters);
			HttpUriRequest request = getRequest();
			HttpResponse response = mClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Set only after a response arrives, so the offline path and failures before that
			// leave url null.
			result.url = url;
			if (statusCode == HttpConstants.SUCCESS) {
				// 请求返回值得到的是查询结果
				result.responseCode = HttpConstants.SUCCESS;
				HttpEntity entity = response.getEntity();
				// A response with no entity still counts as SUCCESS but leaves responseData null.
				result.responseData = (entity == null ? null : (EntityUtils.toString(entity)));
			} else {
				// 没有返回值
				result.responseCode = HttpConstants.NETWORK_ERROR;
				// The status is kept as text, so a 500 reply gives msg "500".
				result.msg = statusCode + "";
			}
		} catch (Exception e) {
			// 请求异常
			result.responseCode = HttpConstants.NETWORK_EXCEPTION;
			result.msg = "net connection throws Exception!";
		} finally {
			// Covers an exception thrown before any client was created.
			if (mClient != null) {
				mClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * GET sends url unchanged with no params appended; POST attaches the form-encoded params.
	 */
	private HttpUriRequest getRequest() throws IOException {
		HttpUriRequest request = null;
		if (Method.GET == method) {
			request = new HttpGet(url);
		} else if (Method.POST == method) {
			request = new HttpPost(url);
			HttpEntity entity = getPostRequestEntity();
			((HttpPost) request).setEntity(entity);
		}
		return request;
	}

	private HttpEntity getPostRequestEntity() throws UnsupportedEncodingException {
		// Without a data call the POST gets a null entity and so an empty body.
		if (params == null || params.size() == 0) {
			return null;
		}
		// With the default PLATFORM this yields a UTF-8 form body such as platform=GP&data=... in
		// insertion order.
		return new UrlEncodedFormEntity(params, "UTF-8");
	}

	/**
	 * 
	 * 返回处理
	 * 
	 */
	public static class ResponseResult {
		public String url;
		public int responseCode;// code
		public String responseData; // text 对应后台的msg
		/**
		 * Describes the failure; success leaves it null.
		 */
		public String msg;
	}
}
