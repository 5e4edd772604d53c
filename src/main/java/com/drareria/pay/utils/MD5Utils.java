/*
 * Hashes a string's UTF-8 bytes with a named MessageDigest algorithm and returns the digest as
 * lowercase hex; any exception gives an empty string.
 */
package com.drareria.pay.utils;

import java.security.MessageDigest;

public class MD5Utils {

	/** 字符串的md5（小写十六进制），出错时为空串 */
	public static String string2MD5(String str) {
		return digest("MD5", str);
	}

	static String digest(String algorithm, String str) {
		try {
			byte[] bytes = MessageDigest.getInstance(algorithm).digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// %02x pads each byte to two digits, so 10 becomes 0a, and a negative byte such as
				// -1 prints as ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
