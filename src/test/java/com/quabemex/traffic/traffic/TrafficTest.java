/*
 * Robolectric tests cover the traffic screens and services: the overview ring and its refresh
 * thread, the buttons and their login gate, the traffic service's stored figures and ongoing
 * notification, manual correction by operator SMS, the speed test, package lists, package detail,
 * per-app ranking, the 4G page, and logging of network sessions. Two nested helpers feed device
 * data to the app: SmsStore answers SMS queries with one operator reply, and UidTraffic returns
 * per-UID byte counts from a static map. Each test gets a fresh Host, with preference and database
 * helpers over its application, and close releases it afterwards.
 */
package com.quabemex.traffic.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quabemex.traffic.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.quabemex.traffic.Host;
import com.quabemex.traffic.R;
import com.quabemex.traffic.me.action.Banner4gActivity;
import com.quabemex.traffic.traffic.action.PackBuyActivity;
import com.quabemex.traffic.traffic.action.PackBuyWapActivity;
import com.quabemex.traffic.traffic.action.SpeedActivity;
import com.quabemex.traffic.traffic.action.TraffiCrectificationActivity;
import com.quabemex.traffic.traffic.action.TrafficActivity;
import com.quabemex.traffic.traffic.action.TrafficDetailActivity;
import com.quabemex.traffic.traffic.action.TrafficTopActivity;
import com.quabemex.traffic.traffic.bean.NetLonger;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.LoginDialog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.WheelView;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.service.TrafficService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

	/**
	 * A new instance per test gives each test its own Host, and the helpers share that host's
	 * application.
	 */
	private final Host host = new Host();
	private final MySharedPreferences sp = new MySharedPreferences(host.app);
	private final MyDBHelper db = new MyDBHelper(host.app.getContentResolver());

	@After
	public void close() {
		host.close();
	}




	@Test
	public void overviewShowsTheNumbersTrafficAndFillsTheRing() throws Exception {
		host.logIn("18600000001");
		final TrafficActivity traffic = (TrafficActivity) host.tab(R.id.tabTraffic);
		// The ring's progress field is private, so it is read by reflection. 120.5 of 500 is 24.1
		// percent, shown as 24.
		host.waitFor(() -> text(traffic.getWindow().getDecorView(), R.id.useTrafficTv).equals("120.50")
				&& (Integer) ReflectionHelpers.getField(traffic.findViewById(R.id.roundBar), "progress") == 24);
		assertEquals("总流量 500.00MB", text(traffic.getWindow().getDecorView(), R.id.totalTrafficTv));
		// 500 - 120.5 = 379.5.
		assertEquals("剩余流量 379.50MB", text(traffic.getWindow().getDecorView(), R.id.surplusTrafficTv));

		// With only one figure stored (between the service's two writes) the refresh thread goes
		// on, asking each second for the traffic service.
		sp.setUseFlow("");
		// Runs queued main-thread work so the screen sees the cleared value.
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(host.app).getNextStartedService() != null) ;
		// 2.5 seconds spans at least two one-second ticks of the refresh thread.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TrafficService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		// Once the screen is gone, so is its refresh thread.
		host.close();
		while (shadowOf(host.app).getNextStartedService() != null) ;
		// Longer than one tick, so a thread still running would have started the service again.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void overviewButtonsOpenTheirScreensAndGateOnLogin() throws Exception {
		TrafficActivity traffic = host.start(TrafficActivity.class);
		traffic.findViewById(R.id.trafficPackageBtn).performClick();
		// Without a login the package button opens the login dialog instead of its screen.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		traffic.findViewById(R.id.trafficTopBtn).performClick();
		// The ranking button works without a login.
		assertTrue(host.startNext() instanceof TrafficTopActivity);

		host.logIn("18600000001");
		// Parallel arrays pair each button with the screen it must open. The leading dot in the
		// endsWith check makes ".SpeedActivity" match only that exact class name.
		int[] ids = { R.id.trafficPackageBtn, R.id.trafficBuyBtn, R.id.rectification, R.id.activityBtn, R.id.speedBtn,
				R.id.open4gBtn };
		String[] screens = { "TrafficDetailActivity", "PackBuyActivity", "TraffiCrectificationActivity",
				"MallSubjectActivity", "SpeedActivity", "Banner4gActivity" };
		for (int i = 0; i < ids.length; i++) {
			traffic.findViewById(ids[i]).performClick();
			Intent started = shadowOf(host.app).getNextStartedActivity();
			assertTrue(started.getComponent().getClassName().endsWith("." + screens[i]));
		}
		host.offline();
		traffic.findViewById(R.id.speedBtn).performClick();
		// Offline, the speed button starts nothing and explains why in a toast.
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertEquals("请先连接你的网络.测速需要在有网络的环境下进行.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trafficServiceStoresTheTrafficAndShowsIt() throws Exception {
		host.logIn("18600000001");
		host.app.startService(new Intent(host.app, TrafficService.class));
		// Wait until the service has stored the remote figures for this number.
		host.waitFor(() -> db.searchRemoteTraffic("18600000001") != null);
		// Both pairs of preference keys hold the same figures, written as float text such as
		// "500.0".
		assertEquals("500.0", sp.getTotalFlow());
		assertEquals("120.5", sp.getUseFlow());
		assertEquals("500.0", sp.getTotal());
		assertEquals("120.5", sp.getUsed());
		// Remaining is 500.0 - 120.5 = 379.5.
		assertEquals(379.5, db.searchRemoteTraffic("18600000001").getRemain(), 0.001);

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The traffic notification uses its layout ID as its notification ID.
		Notification n = shadowOf(nm).getNotification(R.layout.my_notification_traffic);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Inflating the RemoteViews shows the text the user sees, with both figures given to two
		// decimals.
		View shown = n.contentView.apply(host.app, null);
		assertEquals("已用 120.50MB / 总流量 500.00MB", text(shown, R.id.notification_textview));
	}

	@Test
	public void correctionChoosesOperatorSendsItsQueryAndSaves() throws Exception {
		host.logIn("18600000001");
		TraffiCrectificationActivity screen = host.start(TraffiCrectificationActivity.class);
		screen.findViewById(R.id.sendMessage).performClick();
		// Before any operator is chosen, sending is refused.
		assertEquals("请选择运营商", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.operators).performClick();
		View popup = shadowOf(host.app).getLatestPopupWindow().getContentView();
		WheelView operatorWheel = (WheelView) popup.findViewById(R.id.city);
		// A synthetic drag of 50 px upward on the wheel (from y 200 to 150) moves the selection to
		// 移动, which the confirm button then saves.
		long t = SystemClock.uptimeMillis();
		operatorWheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		operatorWheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 150, 0));
		operatorWheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 150, 0));
		popup.findViewById(R.id.operator_button).performClick();
		assertEquals("移动", sp.getType());
		// The label joins city and operator with surrounding spaces.
		assertEquals(" 北京  移动 ", text(screen.getWindow().getDecorView(), R.id.operators));

		screen.findViewById(R.id.sendMessage).performClick();
		SmsManager sms = SmsManager.getDefault();
		// For 移动, the query SMS goes to 10086 with body cxll.
		assertEquals("10086", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("cxll", shadowOf(sms).getLastSentTextMessageParams().getText());

		((EditText) screen.findViewById(R.id.traffic_totalEdit)).setText("");
		((EditText) screen.findViewById(R.id.traffic_useEdit)).setText("");
		((EditText) screen.findViewById(R.id.traffic_dayEdit)).setText("20");
		// Empty total and used fields are saved as "0", and saving closes the screen.
		screen.findViewById(R.id.traffic_saveBtn).performClick();
		assertEquals("0", sp.getTotalFlow());
		assertEquals("0", sp.getUseFlow());
		assertEquals("1", sp.getDay());
		assertTrue(screen.isFinishing());
	}

	/** The device's SMS store, holding the operator's reply. */
	public static class SmsStore extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as successfully loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "address", "body", "read" });
			// The body gives used 120.5MB and remaining 379.5MB, from which the test expects a
			// total of 500.0.
			if ("10010".equals(args[0])) c.addRow(new Object[] { 1, "10010", "您本月已使用流量120.5MB，剩余379.5MB。", 1 });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining methods return null or 0, so nothing is ever written to this store.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void operatorsReplySmsFillsTheCorrection() throws Exception {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		host.logIn("18600000001");
		// With operator 联通, the reply expected is the one from 10010 that the store holds.
		sp.setType("联通");
		TraffiCrectificationActivity screen = host.start(TraffiCrectificationActivity.class);
		host.runServices();
		// Announcing a change on the inbox stands for a new SMS arriving and prompts the screen to
		// read the store.
		host.app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		// The total is derived as 120.5 used + 379.5 remaining = 500.0, and it is also written
		// into the total field.
		host.waitFor(() -> sp.getUseFlow().equals("120.5"));
		assertEquals("500.0", sp.getTotalFlow());
		assertEquals("500.0", text(screen.getWindow().getDecorView(), R.id.traffic_totalEdit));
	}

	@Test
	public void speedTestRunsToItsEndAndShares() throws Exception {
		final SpeedActivity speed = host.start(SpeedActivity.class);
		final Button speedBtn = (Button) speed.findViewById(R.id.speedBtn);
		// The button stays disabled while the test runs on opening, and is re-enabled with its
		// idle label when the test ends.
		assertFalse(speedBtn.isEnabled());
		assertEquals("2G/3G", text(speed.getWindow().getDecorView(), R.id.netStateTV1));
		host.waitFor(() -> speedBtn.isEnabled());
		assertEquals("测一测", speedBtn.getText().toString());
		assertTrue(Long.parseLong(text(speed.getWindow().getDecorView(), R.id.avgTV)) > 0);
		assertTrue(text(speed.getWindow().getDecorView(), R.id.tipsTV).startsWith("恭喜您"));
		assertEquals("流畅", text(speed.getWindow().getDecorView(), R.id.wyTV));
		// The private sample list is read by reflection. A full run leaves 17 samples, the last of
		// them above zero.
		List<Long> samples = ReflectionHelpers.getField(speed, "list");
		assertEquals(17, samples.size());
		assertTrue(samples.get(16) > 0);
		// getDuShu maps a speed to a dial angle: 10240 maps to exactly 270, and 1025 to at least
		// 225.
		assertTrue(speed.getDuShu(1025) >= 225 && speed.getDuShu(10240) == 270);

		speed.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text includes the measured speed in KB/S.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("KB/S"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		host.offline();
		Button offline = (Button) host.start(SpeedActivity.class).findViewById(R.id.speedBtn);
		// Offline, no test runs, so the button is enabled at once with its idle label.
		assertTrue(offline.isEnabled());
		assertEquals("测一测", offline.getText().toString());
	}

	@Test
	public void packagesPageThroughGroupsAndOpenTheirUnpaidPage() throws Exception {
		host.logIn("18600000001");
		final PackBuyActivity buy = host.start(PackBuyActivity.class);
		final ListView list = (ListView) buy.findViewById(R.id.appListView);
		// The + 2 counts the list's header and footer rows, which the adapter wrapping the items
		// includes.
		host.waitFor(() -> list.getAdapter().getCount() == 3 + 2);
		buy.findViewById(R.id.tabItemMid).performClick();
		host.waitFor(() -> list.getAdapter().getCount() == 2 + 2);
		buy.findViewById(R.id.xlistview_footer_content).performClick();
		// The mid tab's two items are all there is, so asking for more says loading is complete.
		assertEquals("数据已经加载完毕.", ShadowToast.getTextOfLatestToast());

		// Position 1 is the first item, right after the header.
		shadowOf(list).performItemClick(1);
		Intent wap = shadowOf(host.app).getNextStartedActivity();
		assertEquals("http://traffic.example/buy?id=p1001", wap.getStringExtra("PackBuyDetailUrl"));
		PackBuyWapActivity page = host.start(PackBuyWapActivity.class, wap);
		assertEquals("http://traffic.example/buy?id=p1001", shadowOf((WebView) page.findViewById(R.id.huodong_wv)).getLastLoadedUrl());

		// Only the tab switched to last fills the list; its second page, asked for again after a
		// failure, is added below where the user was.
		buy.findViewById(R.id.tabItemLeft).performClick();
		buy.findViewById(R.id.tabItemRight).performClick();
		// Also waits for no active Ajax calls, so no late response from an earlier tab can change
		// the count.
		host.waitFor(() -> list.getAdapter().getCount() == 20 + 2 && AjaxCallback.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20 + 2, list.getAdapter().getCount());
		// Scrolling down first lets the test check that the appended page keeps the user's
		// position.
		list.setSelection(15);
		// Makes the next request fail, which produces the load-error toast.
		Host.connectionsFail(true);
		buy.findViewById(R.id.xlistview_footer_content).performClick();
		host.waitFor(() -> "加载数据错误.".equals(ShadowToast.getTextOfLatestToast()));
		Host.connectionsFail(false);
		buy.findViewById(R.id.xlistview_footer_content).performClick();
		// The retried second page adds one item, making 21.
		host.waitFor(() -> list.getAdapter().getCount() == 21 + 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void detailListsTheNumbersPackagesOrSaysThereAreNone() throws Exception {
		host.logIn("18600000001");
		final TrafficDetailActivity detail = host.start(TrafficDetailActivity.class);
		final ListView list = (ListView) detail.findViewById(R.id.diejiabaoList);
		// This number has three packages.
		host.waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("本月套餐内流量", text(row, R.id.trafficName));
		// The usage percentage is shown with two decimals.
		assertEquals("40.17%", text(row, R.id.progressText));

		// A number with no packages makes the screen show its empty message instead of rows.
		sp.setMobile("13100000002");
		final TrafficDetailActivity none = host.start(TrafficDetailActivity.class);
		host.waitFor(() -> text(none.getWindow().getDecorView(), R.id.diejiabaoText).equals("您目前没有流量包."));
	}

	/** The device's per-app traffic counters (Robolectric's TrafficStats has none). */
	@Implements(TrafficStats.class)
	public static class UidTraffic extends ShadowTrafficStats {
		/**
		 * Static, so entries put here stay for later tests in the same JVM. A UID without an entry
		 * counts as unsupported.
		 */
		static final Map<Integer, Long> RX = new HashMap<Integer, Long>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			// Returns -1, TrafficStats.UNSUPPORTED, for any UID not in the map.
			return RX.containsKey(uid) ? RX.get(uid) : -1;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			// Every known UID sends a fixed 10 bytes, so received bytes alone decide the order.
			return RX.containsKey(uid) ? 10 : -1;
		}
	}

	@Test
	@Config(shadows = UidTraffic.class)
	public void rankingListsAppsByTheirTrafficMostFirst() throws Exception {
		String[] names = { "com.example.a", "com.example.b" };
		long[] bytes = { 1000, 5000 };
		for (int i = 0; i < names.length; i++) {
			PackageInfo p = new PackageInfo();
			p.packageName = names[i];
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = names[i];
			// UIDs 20000 and 20001 link each installed package to its entry in UidTraffic.RX.
			p.applicationInfo.uid = 20000 + i;
			p.applicationInfo.nonLocalizedLabel = names[i];
			shadowOf(host.app.getPackageManager()).installPackage(p);
			UidTraffic.RX.put(20000 + i, bytes[i]);
		}
		TrafficTopActivity top = host.start(TrafficTopActivity.class);
		ListView list = (ListView) top.findViewById(R.id.appListView);
		assertEquals(2, list.getAdapter().getCount());
		// b's 5000 received bytes outrank a's 1000, so b is listed first.
		assertEquals("com.example.b", text(list.getAdapter().getView(0, null, list), R.id.appName));
		assertEquals("com.example.a", text(list.getAdapter().getView(1, null, list), R.id.appName));
	}

	@Test
	public void fourGPageShowsTheOperatorsPageAndBackCloses() throws Exception {
		Banner4gActivity page = host.start(Banner4gActivity.class);
		// The page loads the 4G URL into its WebView on start.
		assertEquals("http://traffic.example/banner4g", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		page.findViewById(R.id.backBtn).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void connectivityChangesOpenAndCloseNetworkSessions() throws Exception {
		// The day is taken once, so both queries below look at the same day's sessions.
		final String day = DateTool.getCurrentDay();
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.waitFor(() -> db.searchNetLonger(day).size() == 1);
		// An online connectivity broadcast opens one session with no end time yet.
		assertNull(db.searchNetLonger(day).get(0).getEndTime());

		host.offline();
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Going offline closes that session by setting its end time.
		host.waitFor(() -> db.searchNetLonger(day).get(0).getEndTime() != null);
		ArrayList<NetLonger> sessions = db.searchNetLonger(day);
		// Closing fills in the open row rather than adding another.
		assertEquals(1, sessions.size());
	}
}
