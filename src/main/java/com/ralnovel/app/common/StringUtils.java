/*
 * Collects null-tolerant text helpers: an emptiness check, number parsing that falls back to 0,
 * numeric version comparison, and fixed date and price formats.
 */
package com.ralnovel.app.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串操作工具类
 */
public class StringUtils {

	// 日期格式：消息时间、统计日期（报表按yyyy-MM-dd匹配）、刷新时间
	private final static String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";
	private final static String FORMAT_STATISTIC_DATE = "yyyy-MM-dd";
	private final static String FORMAT_REFRESH_DATE = "yyyy-MM-dd HH:mm";

	/**
	 * 判断字符串是否为空：null或只含空白字符
	 */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	/**
	 * 对象转整数，null或无法转换时返回0
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		try {
			// Trimming lets padded digits parse. Overflow such as 3000000000 also falls back to 0.
			return Integer.parseInt(obj.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 字符串转长整数，null或无法转换时返回0
	 */
	public static long toLong(String obj) {
		if (obj == null)
			return 0;
		try {
			return Long.parseLong(obj.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 比较版本号（如1.2.3），逐段按数字比较：前者较新返回1，较旧返回-1，相同或任一为空返回0
	 */
	public static int compareVersion(String version1, String version2) {
		if (isEmpty(version1) || isEmpty(version2))
			return 0;
		// split takes a regex, so the dot must be escaped; unescaped, it would match every
		// character.
		String[] v1 = version1.trim().split("\\.");
		String[] v2 = version2.trim().split("\\.");
		int len = Math.max(v1.length, v2.length);
		for (int i = 0; i < len; i++) {
			// Missing segments count as 0, so 1.2 equals 1.2.0. 1.10 beats 1.9 because 10 > 9 as
			// numbers.
			int n1 = i < v1.length ? toInt(v1[i]) : 0;
			int n2 = i < v2.length ? toInt(v2[i]) : 0;
			if (n1 != n2)
				return n1 > n2 ? 1 : -1;
		}
		return 0;
	}

	/**
	 * 消息时间：yyyy-MM-dd HH:mm:ss
	 */
	public static String toDateString(Date date) {
		// A new SimpleDateFormat on each call avoids sharing one across threads, since the class
		// is not thread-safe. The output follows the device's default time zone.
		return new SimpleDateFormat(FORMAT_DATE).format(date);
	}

	/**
	 * 统计日期：yyyy-MM-dd
	 */
	public static String toStatisticDateString(Date date) {
		return new SimpleDateFormat(FORMAT_STATISTIC_DATE).format(date);
	}

	/**
	 * 刷新时间：yyyy-MM-dd HH:mm
	 */
	public static String toRefreshDateString(Date date) {
		return new SimpleDateFormat(FORMAT_REFRESH_DATE).format(date);
	}

	/**
	 * 价格除以单位后保留两位小数，如("1250",100.0)得"12.50"；无法转换时按0计
	 */
	public static String toPriceString(String price, double divisor) {
		double value = 0;
		try {
			// A null price throws and is caught like bad text, giving 0.00. A divisor of 0 formats
			// as Infinity rather than throwing.
			value = Double.parseDouble(price.trim()) / divisor;
		} catch (Exception e) {
			value = 0;
		}
		// Locale.US keeps a dot as the decimal separator whatever the device language.
		return String.format(Locale.US, "%.2f", value);
	}
}
