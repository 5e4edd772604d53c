/*
 * Parses the update-check reply. code and msg are always read, and an UpdateInfo is built from the
 * "info" object only when code is 0.
 */
package com.elnezo.update;

import android.util.Log;

import com.elnezo.account.model.AccountBaseCallResult;

import org.json.JSONObject;

/**
 * 自动更新信息类
 */
public class UpdateCallResult extends AccountBaseCallResult{

	public UpdateInfo updateInfo;
	public String updateString;
    
    @Override
    public void fill(String json) throws Exception {
		Log.i("json1", json);
    	try {
    		JSONObject jObj = new JSONObject(json);
    		code = jObj.optInt("code");
    		msg = jObj.optString("msg");
    		if (code == 0) {
    			JSONObject infoObj = jObj.getJSONObject("info");
    			updateInfo = new UpdateInfo();
    			updateInfo.parseObject(infoObj);
    		}
    	} catch (Exception e) {
    		// Any parse failure, including a missing info object when code is 0, becomes code -1,
    		// so the caller treats it as no update.
    		code = -1;
    		msg = "返回解析出错";
		}
    }
    
}
