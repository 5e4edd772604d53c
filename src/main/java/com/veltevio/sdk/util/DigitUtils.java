/*
 * Formats a float as a string with two decimals.
 */
package com.veltevio.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DigitUtils {

    /**
     * 按float的十进制写法四舍五入保留两位小数, 如 6 -> "6.00", 1.005 -> "1.01"
     */
    public static String floatToStringTwoDecimal(float value) {
        // Going through Float.toString rounds the float's short decimal form rather than its exact
        // binary value.
        return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
