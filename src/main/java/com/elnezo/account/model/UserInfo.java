/*
 * Fills the public fields from a user-info JSON object using opt getters, so a missing key gives
 * an empty string for text fields and 0 for numeric fields instead of throwing.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

/**
 * 用户信息接口返回的userInfo
 */
public class UserInfo {

	public String uName;
	public String uId;
	public String passid;
	public String avatarURL;
	public String regType;
	public String phone;
	public int coinNum;
	public int isRealName;

	public void parseObject(JSONObject infoObj) {
		uName = infoObj.optString("uName");
		uId = infoObj.optString("uId");
		passid = infoObj.optString("passid");
		avatarURL = infoObj.optString("avatarURL");
		regType = infoObj.optString("regType");
		phone = infoObj.optString("phone");
		coinNum = infoObj.optInt("coinNum");
		isRealName = infoObj.optInt("isRealName");
	}
}
