/*
 * Sends app-wide Android broadcasts that carry no extras. Each static method logs a message and
 * then fires an Intent whose action is one of the three constant strings, so receivers must
 * register for those same constants.
 */
package com.quabemex.traffic.util.broadcast;

import android.content.Context;
import android.content.Intent;

import com.quabemex.traffic.util.MyLog;

public class MyBroadcast {
	private static final String TAG = MyBroadcast.class.getSimpleName();
	public static final String DOWNLOADENDBROADCAST = "com.quabemex.traffic.downloadendbroadcast";
	public static final String NETERRORBROADCAST = "com.quabemex.traffic.neterrorbroadcast";
	public static final String MAINACTIVITYDESTROYBROADCAST = "com.quabemex.traffic.mainactivitydestorybroadcast";
	
	public static void sendNetErrorBroadCast(Context mContext){
		MyLog.e(TAG, "网络异常的广播");
		Intent mIntent = new Intent(NETERRORBROADCAST);
		// sendBroadcast returns at once, and receivers run later, so the caller cannot rely on
		// them having handled the event.
		mContext.sendBroadcast(mIntent);
	}
	
	public static void sendDownLoadEndBroadcast(Context mContext){
		MyLog.e(TAG, "下载流程完成,发出广播");
		Intent mIntent = new Intent(DOWNLOADENDBROADCAST);
		mContext.sendBroadcast(mIntent);
	}

	public static void sendMainActivityDestroyBroadcast(Context mContext){
		MyLog.e(TAG, "程序主页面退出,发出广播");
		Intent mIntent = new Intent(MAINACTIVITYDESTROYBROADCAST);
		mContext.sendBroadcast(mIntent);
	}
	
	
}
