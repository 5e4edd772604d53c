/*
 * Holds the parameters of one WeChat pay order, set through setters, and turns them into the two
 * forms ZFWXpay needs. getInfo serializes a subset to a JSON string that is used as the body of
 * the prepay request. getPayReq builds the PayReq sent to the WeChat client once a prepay id is
 * known, and signs it through getSign. Signing depends on checkParams, so all required setters
 * must run before getPayReq, or the request gets a null sign.
 */
package com.drareria.pay.wxpay;

import android.text.TextUtils;

import com.drareria.pay.utils.PayUtils;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 微信支付的参数信息。
 */
public class WXpayInfo implements WXpayInfoIface {
	/**
	 * 商家向财付通申请的商家id
	 */
	private String partnerId;
	/**
	 * 签名方法，默认sha1
	 */
	private String sign_method = "sha1";
	/**
	 * 随机字符串
	 */
	private String noncestr;
	/**
	 * 时间戳，商户生成从1970年1月1日00:00:00至今的秒数
	 */
	private int timestamp;
	/**
	 * 商户系统先得到的订单签名
	 */
	private String app_signature;
	/**
	 * 商家根据财付通文档填写的数据依赖
	 */
	private String package_str;
	/**
	 * 微信分配的应用AppId
	 */
	private String appid;
	/**
	 * 微信支付所需的app_secret
	 */
	private String app_secret;
	/**
	 * 微信支付所需的app_key
	 */
	private String app_key;
	/**
	 * 微信支付分配的密钥
	 */
	private String partner_key;
	/**
	 * 商家统计统一渠道来源的识别标识，关联到交易流水的来源
	 */
	private String traceid;
	/**
	 * 字符集，此处写死
	 */
	private final String input_charset = "UTF-8";
	/**
	 * 支付类型，此处写死
	 */
	private final String bank_type = "WX";

	/**
	 * 币种,写死
	 */
	private final String fee_type = "1";
	/**
	 * 指定微信支付回调的Activity类名
	 */
	private String callbackClassName;

	@Override
	public String getInfo() {
		// s stays null if building the JSON throws; ZFWXpay treats a null or empty result as
		// invalid parameters (80004).
		String s = null;
		try {
			JSONObject jo = new JSONObject();
			// With Android's org.json, putting a null value removes the key, so unset fields are
			// simply absent from the JSON.
			jo.put("appid", appid);
			jo.put("traceid", traceid);
			jo.put("noncestr", noncestr);
			jo.put("package", package_str);
			// timestamp is written here as a JSON number, while getPayReq sends it as a decimal
			// string.
			jo.put("timestamp", timestamp);
			jo.put("app_signature", app_signature);
			jo.put("sign_method", sign_method);
			s = jo.toString();
		} catch (Exception e) {
			e.getStackTrace();
		}
		return s;
	}

	public void setSign_method(String sign_method) {
		this.sign_method = sign_method;
	}

	public String getCallbackClassName() {
		return callbackClassName;
	}

	public void setCallbackClassName(String callbackClassName) {
		this.callbackClassName = callbackClassName;
	}

	public String getPackage_str() {
		return package_str;
	}

	public void setPackage_str(String package_str) {
		this.package_str = package_str;
	}

	@Override
	public String getAppid() {
		return appid;
	}

	@Override
	public String getApp_secret() {
		return app_secret;
	}

	public void setApp_secret(String app_secret) {
		this.app_secret = app_secret;
	}

	@Override
	public String getApp_key() {
		return app_key;
	}

	public void setApp_key(String app_key) {
		this.app_key = app_key;
	}

	@Override
	public String getPartner_key() {
		return partner_key;
	}

	public void setPartner_key(String partner_key) {
		this.partner_key = partner_key;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getTraceid() {
		return traceid;
	}

	public void setTraceid(String traceid) {
		this.traceid = traceid;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public void setNoncestr(String noncestr) {
		this.noncestr = noncestr;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public String getApp_signature() {
		return app_signature;
	}

	public void setApp_signature(String app_signature) {
		this.app_signature = app_signature;
	}

	public String getSign_method() {
		return sign_method;
	}

	@Override
	public String getPartner() {
		return partnerId;
	}

	public void setPartner(String partnerId) {
		this.partnerId = partnerId;
	}

	/**
	 * 检查参数是否有效
	 * 
	 * @return true 有效， false 无效
	 */
	private boolean checkParams() {
		// All eight fields must be set, and a timestamp of 0 counts as unset. app_key, app_secret
		// and traceid are not checked here.
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(noncestr) || timestamp == 0 || TextUtils.isEmpty(sign_method) || TextUtils.isEmpty(package_str)
				|| TextUtils.isEmpty(partner_key) || TextUtils.isEmpty(app_signature) || TextUtils.isEmpty(partnerId)) {
			// "支付的参数无效";
			return false;
		}
		return true;
	}

	private String getSign(List<NameValuePair> keyParam) {
		// Invalid parameters make getSign return null, and getPayReq stores that null as req.sign.
		if (!checkParams()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i;
		// The loop stops one short of the end, so the last pair is appended without a trailing
		// '&'. For example, [appid=a, appkey=k] gives "appid=a&appkey=k". The list must hold at
		// least one pair.
		for (i = 0; i < keyParam.size() - 1; i++) {
			sb.append(keyParam.get(i).getName());
			sb.append('=');
			sb.append(keyParam.get(i).getValue());
			sb.append('&');
		}
		sb.append(keyParam.get(i).getName());
		sb.append('=');
		sb.append(keyParam.get(i).getValue());
		return PayUtils.sha1(sb.toString());
	}

	@Override
	public PayReq getPayReq(String prepayId) {
		PayReq req = new PayReq();
		// 回调页面
		if (!TextUtils.isEmpty(callbackClassName)) {
			PayReq.Options opts = new PayReq.Options();
			opts.callbackClassName = callbackClassName;
			opts.callbackFlags = -1;
			req.options = opts;
		}
		req.appId = appid;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.nonceStr = noncestr;
		// For example, timestamp 42 becomes "42", and the same string is signed below.
		req.timeStamp = String.valueOf(timestamp);
		// The prefixed value goes into both the request and the signed pairs, so the two match.
		req.packageValue = "Sign=" + package_str;
		// Pairs are added in alphabetical key order, and getSign joins them in list order. appkey
		// enters only the signed string, not the request.
		List<NameValuePair> keyParam = new LinkedList<NameValuePair>();
		keyParam.add(new BasicNameValuePair("appid", req.appId));
		keyParam.add(new BasicNameValuePair("appkey", app_key));
		keyParam.add(new BasicNameValuePair("noncestr", req.nonceStr));
		keyParam.add(new BasicNameValuePair("package", req.packageValue));
		keyParam.add(new BasicNameValuePair("partnerid", req.partnerId));
		keyParam.add(new BasicNameValuePair("prepayid", req.prepayId));
		keyParam.add(new BasicNameValuePair("timestamp", req.timeStamp));

		// Signing runs last because it reads the request fields set above.
		req.sign = getSign(keyParam);
		return req;
	}

	@Override
	public String toString() {
		return "appid:" + appid + "\nappkey:" + app_key + "\napp_secret:" + app_secret + "\napp_signature:" + app_signature + "\nnoncestr:" + noncestr
				+ "\npackage_str:" + package_str + "\npartnerId:" + partnerId + "\npartner_key:" + partner_key + "\ntimestamp:" + timestamp;
	}

}
