package com.quabemex.traffic.util;

import android.util.Log;

/**
 * 日志输出. Callers pass messages that may be null (e.getMessage(), map lookups), so every message
 * goes through String.valueOf before it reaches android.util.Log.
 */
public class MyLog {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
	}
}
