/*
 * Each start, whether from outside or from the notification's refresh button, stops at once if no
 * mobile number is stored. Otherwise it copies the stored traffic pair into total/used, draws the
 * notification from what prefs already hold, and then sends the query. The AQuery callback writes
 * the new figures back into prefs, repeats the copy, inserts or updates the number's row and
 * redraws. The notification therefore shows the old figures first and the fresh ones once the
 * reply arrives. onDestroy cancels it under the same id.
 */
package com.quabemex.traffic.util.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.bean.RemoteTraffic;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.util.providers.MyDBHelper;

import org.json.JSONObject;

/**
 * 流量服务: on each start it marks the traffic in prefs (totalFlow/userFlow) as taken up (the
 * total/used pair TrafficActivity compares), asks the server for the number's traffic, stores it
 * in prefs and tb_remotetraffic, and shows it in an ongoing notification whose button refreshes.
 */
public class TrafficService extends Service {

	private static final String TAG = TrafficService.class.getSimpleName();

	private MySharedPreferences sp;
	private MyDBHelper db;
	private AQuery aq;

	@Override
	public void onCreate() {
		super.onCreate();
		sp = new MySharedPreferences(this);
		db = new MyDBHelper(getContentResolver());
		aq = new AQuery(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// NOT_STICKY here, so the system does not recreate a service that has no number to query.
		if (sp.getMobile().equals("")) {
			stopSelf();
			return START_NOT_STICKY;
		}
		markTaken();
		showNotification();
		queryTraffic();
		return START_STICKY;
	}

	/** total/used = the prefs traffic in the form TrafficActivity compares ("" + Double) */
	private void markTaken() {
		try {
			// Copies only when both strings are non-empty. Example: totalFlow "1024" becomes total
			// "1024.0". If used does not parse, total has already been written.
			if (!sp.getTotalFlow().trim().equals("") && !sp.getUseFlow().trim().equals("")) {
				sp.setTotal("" + Double.valueOf(sp.getTotalFlow().trim()));
				sp.setUsed("" + Double.valueOf(sp.getUseFlow().trim()));
			}
		} catch (NumberFormatException e) {
			MyLog.e(TAG, e.getMessage());
		}
	}

	private void queryTraffic() {
		final String mobile = sp.getMobile();
		String url = "http://query.traffic.example/querywo?m=" + mobile + "&t=flow";
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				try {
					// Any code other than the string "10000" leaves prefs, the table and the
					// notification as they were.
					if (obj == null || !"10000".equals(obj.getString("code"))) return;
					// flow is read as a string and parsed a second time. A missing total, used or
					// remain becomes 0.
					JSONObject jo = new JSONObject(obj.getString("flow"));
					RemoteTraffic bean = new RemoteTraffic();
					bean.setMobile(mobile);
					bean.setTotal(jo.optDouble("total", 0));
					bean.setUsed(jo.optDouble("used", 0));
					bean.setRemain(jo.optDouble("remain", 0));
					sp.setTotalFlow(bean.getTotal() + "");
					sp.setUseFlow(bean.getUsed() + "");
					markTaken();
					// Inserts on the first result for this number and updates after that, so this
					// path never inserts a second row for one number.
					if (db.searchRemoteTraffic(mobile) == null) {
						db.saveRemoteTraffic(bean);
					} else {
						db.updateRemoteTraffic(bean, mobile);
					}
					showNotification();
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage());
				}
			}
		});
	}

	private void showNotification() {
		// If the prefs do not parse, the value not yet parsed stays 0, and the text and bar show
		// that.
		double total = 0, used = 0;
		try {
			total = Double.valueOf(sp.getTotalFlow().trim());
			used = Double.valueOf(sp.getUseFlow().trim());
		} catch (NumberFormatException e) {
			MyLog.e(TAG, e.getMessage());
		}
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.my_notification_traffic);
		views.setImageViewResource(R.id.notification_icon, R.drawable.ic_launcher);
		views.setTextViewText(R.id.notification_textview, "已用 " + Tools.doubleFormatString(used) + "MB / 总流量 "
				+ Tools.doubleFormatString(total) + "MB");
		// Percent of the total already used, capped at 100. Example: used 750 of total 1000 gives
		// 75, and 1500 of 1000 gives 100. A total of 0 or less skips the division and shows 0.
		views.setProgressBar(R.id.notification_pb, 100, total > 0 ? (int) Math.min(100, used * 100 / total) : 0, false);
		views.setOnClickPendingIntent(R.id.notification_update,
				PendingIntent.getService(this, 0, new Intent(this, TrafficService.class), 0));
		// The layout resource id doubles as the notification id, so each redraw replaces the
		// notification and the cancel in onDestroy finds it.
		Notification n = new Notification();
		n.icon = R.drawable.ic_launcher;
		// Ongoing, so the user cannot swipe it away; here only onDestroy removes it.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.contentView = views;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.layout.my_notification_traffic, n);
	}

	@Override
	public void onDestroy() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.layout.my_notification_traffic);
		super.onDestroy();
	}
}
