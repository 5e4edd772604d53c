/*
 * Interface for reading a stored account field by integer key, implemented by Account.
 */
package com.elnezo.account.model;

import android.content.Context;

/**
 * 账号登录信息相关信息的模块接口
 * 
 */
interface AccountInter {

	public String getUserInfo(int infoKey, Context context);

}
