/*
 * Polls a message endpoint on a Handler loop. onStartCommand drops any queued poll and calls fetch
 * at once, and fetch re-posts itself every INTERVAL before it sends the request, so the loop goes
 * on whether or not a reply arrives. The AQuery callback compares each push against the ids
 * already stored for the number, saves each new one through MyDBHelper and raises one notification
 * per push. onDestroy removes the queued poll Runnable, which is the only thing linking one call
 * to the next.
 */
package com.quabemex.traffic.util.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.me.action.PushDetailActivity;
import com.quabemex.traffic.me.bean.PushBean;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.providers.MyDBHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送服务: while a number is logged in, asks the message service for its messages every few
 * minutes, stores the ones not stored yet and notifies each; a tap opens its detail. It stops
 * itself when nobody is logged in.
 */
public class PushService extends Service {

	private static final String TAG = PushService.class.getSimpleName();
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long INTERVAL = 5 * 60 * 1000;

	private MySharedPreferences sp;
	private MyDBHelper db;
	private AQuery aq;
	private final Handler handler = new Handler();
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			fetch();
		}
	};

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
		// Without this, a second start would leave two loops running, each re-posting itself.
		// START_STICKY lets the system recreate the service and run this again after it is killed.
		handler.removeCallbacks(poll);
		fetch();
		return START_STICKY;
	}

	private void fetch() {
		final String mobile = sp.getMobile();
		// Both the user id and the number must be non-empty. If not, the service stops, and
		// because nothing was re-posted the loop ends here.
		if (sp.getUserID().equals("") || mobile.equals("")) {
			stopSelf();
			return;
		}
		// Posted before the request, so a failed or unanswered request still leaves the next poll
		// queued.
		handler.postDelayed(poll, INTERVAL);
		String url = "http://push.example/pushlist?userid=" + sp.getUserID() + "&mobile=" + mobile;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					// A missing reply, or any code other than 0, is ignored. A missing code counts
					// as 1. The next poll tries again.
					if (json == null || json.optInt("code", 1) != 0) return;
					Set<String> stored = new HashSet<String>();
					// Seeded with every push id already stored for this number. add then returns
					// false for those ids and for ids repeated within this same reply, so each id
					// is saved and notified once.
					for (PushBean b : db.searchPush(mobile)) stored.add(b.getPushID());
					JSONArray p = json.getJSONArray("p");
					for (int i = 0; i < p.length(); i++) {
						JSONObject jo = p.getJSONObject(i);
						PushBean bean = new PushBean();
						bean.setPushID(jo.getString("pushid"));
						if (!stored.add(bean.getPushID())) continue;
						bean.setMobile(mobile);
						bean.setTitle(jo.optString("title"));
						bean.setDesc(jo.optString("desc"));
						bean.setPtime(jo.optString("ptime"));
						bean.setUrl(jo.optString("url"));
						// A push without a data array gets an empty array rather than null.
						bean.setData(jo.optJSONArray("data") == null ? new JSONArray() : jo.getJSONArray("data"));
						db.savePush(bean);
						showNotification(bean);
					}
				} catch (Exception e) {
					// A parse error part way through leaves the earlier items saved and notified
					// and skips the rest of this reply. On a later poll the stored ids filter out
					// the items already saved.
					MyLog.e(TAG, e.getMessage());
				}
			}
		});
	}

	private void showNotification(PushBean bean) {
		Intent itt = new Intent(this, PushDetailActivity.class);
		itt.putExtra("pushID", bean.getPushID());
		itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The hash of the push id serves as both the notification id and the PendingIntent request
		// code. With FLAG_UPDATE_CURRENT, each push's tap therefore carries its own pushID extra.
		int id = bean.getPushID().hashCode();
		Notification n = new Notification();
		n.icon = R.drawable.ic_launcher;
		// Auto-cancel removes the notification once it is tapped.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.when = System.currentTimeMillis();
		n.setLatestEventInfo(this, bean.getTitle(), bean.getDesc(),
				PendingIntent.getActivity(this, id, itt, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
		super.onDestroy();
	}
}
