/*
 * Keeps one shared lookup table from numeric payment result codes to user-facing messages; the
 * table is filled once when the class loads.
 */
package com.drareria.pay.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付结果码及其说明（支付宝的resultStatus及本SDK的错误码）
 */
public class PayCode {

	/**
	 * Keys are int codes, so a string status such as the one AlipayResult returns must be parsed
	 * first; a code with no entry makes get return null.
	 */
	public static final Map<Integer, String> ResultStatus = new HashMap<Integer, String>();

	static {
		ResultStatus.put(9000, "订单支付成功");
		ResultStatus.put(8000, "正在处理中");
		ResultStatus.put(4000, "订单支付失败");
		ResultStatus.put(4001, "无效的支付参数");
		ResultStatus.put(5000, "重复请求");
		ResultStatus.put(6001, "用户中途取消");
		ResultStatus.put(6002, "网络连接出错");
		ResultStatus.put(6004, "支付结果未知");
		ResultStatus.put(99999, "系统错误");
		ResultStatus.put(80001, "微信支付获取access_token错误");
		ResultStatus.put(80002, "手机没安装微信客户端或者当前客户端版本不支持微信支付，请先安装最新版本的微信客户端再进行支付");
		ResultStatus.put(80004, "支付的参数无效");
		ResultStatus.put(80005, "获取prepayid错误");
		ResultStatus.put(70000, "盛付通客户端签名校验失败");
	}
}
