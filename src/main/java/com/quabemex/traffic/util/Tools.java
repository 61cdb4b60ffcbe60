/*
 * Static helpers that turn null into an empty string, check phone numbers, make four-digit random
 * codes, and parse and format numbers.
 */
package com.quabemex.traffic.util;

import java.util.Locale;
import java.util.Random;

/**
 * 通用工具方法
 */
public class Tools {

	private static final Random RANDOM = new Random();

	/** null 转为 "", 其余取 toString() */
	public static String convertObject(Object o) {
		return o == null ? "" : o.toString();
	}

	/** 11位手机号: 以1开头的11位数字 */
	public static boolean isMobile(String str) {
		// matches requires the whole string to fit, so surrounding spaces or a country prefix
		// fail.
		return str != null && str.matches("1\\d{10}");
	}

	/** 4位随机数字验证码 */
	public static String get4RandomID() {
		// %04d pads with zeros, so nextInt giving 42 yields "0042"; results range from 0000 to
		// 9999.
		return String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
	}

	/** 11位全是数字 */
	public static boolean isGoodNumber(String str) {
		return str != null && str.matches("\\d{11}");
	}

	/** 字符串转long, 小数取整数部分, 空串或非数字为0 */
	public static long convertStringToLong(String str) {
		try {
			// Parsing as a double lets "12.9" give 12, because the cast truncates toward zero
			// ("-1.5" gives -1). null becomes "", which fails to parse and returns 0.
			return (long) Double.parseDouble(convertObject(str).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 保留两位小数 */
	public static String doubleFormatString(double d) {
		// Locale.US keeps a dot as the decimal separator and rounds, so 3.14159 gives "3.14".
		return String.format(Locale.US, "%.2f", d);
	}
}
