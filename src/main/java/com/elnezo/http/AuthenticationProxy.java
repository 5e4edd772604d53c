/*
 * Posts the caller's data string with the static PLATFORM and BELONG values to one endpoint,
 * parsing the reply into a new clazz instance passed to callBack.
 */
package com.elnezo.http;

import android.content.Context;

public class AuthenticationProxy {

	public void authentication(String datas, HttpCallback callBack,Context mContext,Class<? extends ResponseCluster> clazz) {
		new HttpTransactionBuilder(mContext).setURL("https://zhushou.example/index.php?c=apiGameSdk&d=submitRealNameInfo")
			.putParam("data", datas)
			.putParam("platform", PhoneData.PLATFORM)
			.putParam("belong", PhoneData.BELONG)
			.setParseTo(clazz)
			.setCallback(callBack)
			.build()
			.execute();
	}

	
}
