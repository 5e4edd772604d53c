/*
 * Returns the lowercase hex SHA-1 of a string's UTF-8 bytes by reusing the digest helper in
 * MD5Utils.
 */
package com.drareria.pay.utils;

public class PayUtils {

	/** 字符串的sha1（小写十六进制），用于微信支付签名 */
	public static String sha1(String str) {
		return MD5Utils.digest("SHA-1", str);
	}
}
