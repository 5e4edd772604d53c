/*
 * Collects game, SDK, channel and device fields into one JSON object for requests, and provides
 * the one text encoding shared by request data and voucher data.
 */
package com.elnezo.http;

import android.content.Context;
import android.util.Base64;

import com.elnezo.util.ChannelUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求数据工具类。请求数据data的编码：json的UTF-8字节做Base64（NO_WRAP），服务端反向解码。
 */
public class DataUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** 请求中的sdkInfo：游戏、SDK版本、渠道和设备信息 */
	public static JSONObject getSDKInfo(String gameId, Context context) throws JSONException {
		PhoneData phoneData = PhoneData.getInstance(context.getApplicationContext());
		JSONObject sdkInfo = new JSONObject();
		sdkInfo.put("gameId", gameId);
		sdkInfo.put("sdkVersion", PhoneData.SDKVERSION);
		sdkInfo.put("sdkVersionCode", PhoneData.SDKVERSIONCODE);
		sdkInfo.put("platform", PhoneData.PLATFORM);
		sdkInfo.put("channel", getChannelStr(context));
		sdkInfo.put("imei", phoneData.IMEI);
		sdkInfo.put("mac", phoneData.MAC);
		return sdkInfo;
	}

	/** 编码请求数据 */
	public static String strCode(String json) {
		// NO_WRAP keeps the output on one line, whereas DEFAULT would add a line break every 76
		// characters. The DEFAULT decoder in EncryptionUtils.strDeCode also reads this unwrapped
		// form.
		return Base64.encodeToString(json.getBytes(UTF_8), Base64.NO_WRAP);
	}

	/** 编码支付页的代金券信息，与请求数据同一种编码 */
	public static String strCodeVoucher(String json) {
		return strCode(json);
	}

	/** 渠道号，读自apk中的META-INF/zs2345_渠道号 */
	public static String getChannelStr(Context context) {
		return ChannelUtil.getChannelStr(context);
	}
}
