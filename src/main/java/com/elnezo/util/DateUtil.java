/*
 * Compares year and day-of-year in the default time zone, so 23:59 and 00:01 on consecutive days
 * count as different days.
 */
package com.elnezo.util;

import java.util.Calendar;

/**
 * 日期工具类
 */
public class DateUtil {

	/** 给定的时间（毫秒）是否为今天 */
	public static boolean isToday(long time) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}
}
