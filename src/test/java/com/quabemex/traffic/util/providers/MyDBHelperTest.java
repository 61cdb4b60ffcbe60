/*
 * Robolectric tests drive MyDBHelper through the application's ContentResolver, covering push
 * messages, download mappings, network sessions and remote traffic rows. Each test saves rows,
 * reads them back through the helper's search methods, then updates or deletes and reads again, so
 * every step depends on the one before it.
 */
package com.quabemex.traffic.util.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.quabemex.traffic.me.bean.PushBean;
import com.quabemex.traffic.traffic.bean.NetLonger;
import com.quabemex.traffic.traffic.bean.RemoteTraffic;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDBHelperTest {

	/**
	 * JUnit makes a new test object for each method, so each test gets its own helper.
	 */
	private final MyDBHelper db = new MyDBHelper(RuntimeEnvironment.getApplication().getContentResolver());

	@Test
	public void pushIsListedCountedReadAndDeleted() throws Exception {
		PushBean bean = new PushBean();
		bean.setPushID("p1");
		bean.setMobile("18600000001");
		bean.setTitle("title");
		// The appsize "12.5" feeds the detail check below, which expects it stored as "12".
		bean.setData(new JSONArray("[{\"id\":\"7\",\"type\":\"1\",\"name\":\"n\",\"appsize\":\"12.5\"}]"));
		db.savePush(bean);

		assertEquals("title", db.searchPush("18600000001").get(0).getTitle());
		assertTrue(db.searchPush("18600000002").isEmpty());
		// A fresh push counts as one unread, and updatePush drops the count to zero.
		assertEquals(1, db.searchUnreadPush("18600000001"));
		assertEquals("12", db.searchPushDetail("p1").get(0).getAppSize());

		db.updatePush("p1");
		assertEquals(0, db.searchUnreadPush("18600000001"));
		db.deletePush("p1");
		assertTrue(db.searchPush("18600000001").isEmpty());
	}

	@Test
	public void downloadMappingIsFoundBothWaysAndReplaced() {
		db.saveDownload("c1", "5", "http://x/c1.apk", "http://x/c1.png");
		// The second save for c1 must replace the first: download ID 6 is found, and 5 maps back
		// to an empty string, not null.
		db.saveDownload("c1", "6", "http://x/c1.apk", "http://x/c1.png");
		assertEquals(6, db.searchDownloadIDByContentID("c1"));
		assertEquals("c1", db.searchContentIDByDownloadID("6"));
		assertEquals("", db.searchContentIDByDownloadID("5"));
		assertEquals("http://x/c1.png", db.searchLogoByDownloadID("6"));
		db.deleteByDownLoadID("6");
		// With no row left, the lookup returns 0.
		assertEquals(0, db.searchDownloadIDByContentID("c1"));
	}

	@Test
	public void networkSessionIsOpenedAndClosed() {
		NetLonger open = new NetLonger();
		open.setFromTime("2026-12-16 10:00:00");
		open.setDate("2026-12-16");
		open.setNet("1");
		db.saveFromNetLonger(open);

		NetLonger latest = db.searchNetLongerByState("2026-12-16");
		assertNull(latest.getEndTime());
		latest.setEndTime("2026-12-16 10:30:00");
		// The numeric id is passed as text by appending an empty string.
		db.updateEndNetLonger(latest, latest.getId() + "");
		assertEquals("2026-12-16 10:30:00", db.searchNetLonger("2026-12-16").get(0).getEndTime());
	}

	@Test
	public void remoteTrafficSaveAndUpdateNotifyObservers() {
		// A one-element array lets the anonymous observer bump the count.
		final int[] changes = { 0 };
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
				RemoteTrafficColumns.Columns.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						changes[0]++;
					}
				});
		RemoteTraffic bean = new RemoteTraffic();
		bean.setMobile("18600000001");
		bean.setTotal(500);
		bean.setUsed(120.5);
		bean.setRemain(379.5);
		db.saveRemoteTraffic(bean);
		bean.setUsed(200);
		db.updateRemoteTraffic(bean, "18600000001");
		// Observer callbacks are posted to the main looper, and idling runs them before the count
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(200.0, db.searchRemoteTraffic("18600000001").getUsed(), 0.001);
		// One notification comes from the save and one from the update.
		assertEquals(2, changes[0]);
	}
}
