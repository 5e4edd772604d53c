/*
 * Turns Base64 text back into a string by decoding it and reading the bytes as UTF-8.
 */
package com.drareria.pay.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 支付页传来的支付信息的解码（UTF-8字节的Base64，与DataUtils.strCode相反）
 */
public class EncryptionUtils {

	public static String strDeCode(String str) {
		return new String(Base64.decode(str, Base64.DEFAULT), Charset.forName("UTF-8"));
	}
}
