/*
 * Base for account responses carrying a code and a message, which start as -1 and null until
 * filled, with hasMore always false.
 */
package com.elnezo.account.model;

import com.elnezo.http.BaseResponseData;

public abstract class AccountBaseCallResult extends BaseResponseData {
	public int code;
	public String msg;

	{
		code = -1;
		msg = null;
	}

	@Override
	public boolean hasMore() {
		return false;
	}

}
