/*
 * Registers a ContentObserver on the SMS provider in onCreate and removes it in onDestroy. Any
 * change under that URI, including descendant URIs, triggers readReply. readReply maps the stored
 * operator type to a short number. It hands that number to the correction screen only when the
 * screen's static reference is set and not finishing, and the inbox holds at least one message
 * from that number.
 */
package com.quabemex.traffic.util.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.quabemex.traffic.traffic.action.TraffiCrectificationActivity;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;

/**
 * 流量校正短信: watches the SMS store for the chosen operator's reply to the traffic query and
 * has the correction screen read it (TraffiCrectificationActivity.doReadSMS fills the fields and
 * prefs totalFlow/userFlow).
 */
public class SmsService1 extends Service {

	private static final String TAG = SmsService1.class.getSimpleName();
	private static final Uri SMS = Uri.parse("content://sms");

	private MySharedPreferences sp;
	private ContentObserver observer;

	@Override
	public void onCreate() {
		super.onCreate();
		sp = new MySharedPreferences(this);
		// The Handler binds to the looper of the thread running onCreate, so onChange is delivered
		// there.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				readReply();
			}
		};
		getContentResolver().registerContentObserver(SMS, true, observer);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** 10086 移动, 10010 联通, 10001 电信: the numbers the correction screen writes to */
	private String operatorNumber() {
		String type = sp.getType().trim();
		if (type.equals("移动")) return "10086";
		if (type.equals("联通")) return "10010";
		if (type.equals("电信")) return "10001";
		// Any other type, or an empty one, gives null, and readReply then does nothing.
		return null;
	}

	private void readReply() {
		String address = operatorNumber();
		TraffiCrectificationActivity screen = TraffiCrectificationActivity.reference;
		if (address == null || screen == null || screen.isFinishing()) return;
		// Only the count of matching messages is used here; the screen reads the message contents
		// itself.
		Cursor c = getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "_id" }, "address=?",
				new String[] { address }, null);
		if (c == null) return;
		boolean found = c.getCount() > 0;
		c.close();
		if (!found) return;
		try {
			screen.doReadSMS(address);
		} catch (RuntimeException e) {
			// A reply the screen cannot parse is logged, and the next change in the SMS store
			// tries again.
			MyLog.e(TAG, "unreadable reply: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}
}
