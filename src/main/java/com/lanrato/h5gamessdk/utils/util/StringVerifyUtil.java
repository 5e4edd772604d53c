/*
 * Treats null and the zero-length string as empty. Whitespace counts as text.
 */
package com.lanrato.h5gamessdk.utils.util;

public class StringVerifyUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
