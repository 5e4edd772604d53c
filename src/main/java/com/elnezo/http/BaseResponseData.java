/*
 * Abstract ResponseCluster base that keeps the url, response code, msg and key word set by a
 * transaction in public fields; subclasses supply fill and hasMore.
 */
package com.elnezo.http;

public abstract class BaseResponseData implements ResponseCluster{
	
	public int responseCode;
	public String msg;
	public String url;
	public String keyWord;

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setResponseCode(int code) {
		responseCode = code;
	}

	@Override
	public void setMsg(String msg) {
		this.msg = msg;
	}
	@Override
	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
	
}
