/*
 * Base for JSON responses with a code and a message, where only code 200 counts as success and
 * hasMore is always false.
 */
package com.elnezo.account.model;

import com.elnezo.http.BaseResponseData;

/**
 * 所有请求的基本结果
 * 
 */
public abstract class BaseRequestResult extends BaseResponseData {
	public int code;
	public String msg;

	public boolean isOk() {
		return 200 == code;
	}

	@Override
	public boolean hasMore() {
		return false;
	}

}
