/*
 * Parses a JSON reply into code, msg and eventContent, building a UserInfo from the userInfo
 * object only when the inherited isOk check passes; any parse failure sets code 404 and a fixed
 * error msg.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

/*
 * 非常用接口返回.用作查询用户信息接口.
 * 
 */
public class UserInfoCallResult extends BaseRequestResult {

	public UserInfo userInfo = null;
	public String eventContent = null;

	@Override
	public void fill(String json) throws Exception {
		try {
			JSONObject jObj = new JSONObject(json);
			code = jObj.optInt("code");
			msg = jObj.optString("msg");
			eventContent = jObj.optString("contents");
			if (this.isOk()) {
				JSONObject infoObj = jObj.getJSONObject("userInfo");
				userInfo = new UserInfo();
				userInfo.parseObject(infoObj);
			}
		} catch (Exception e) {
			this.code = 404;
			this.msg = "返回解析出错";
		}
	}

}
