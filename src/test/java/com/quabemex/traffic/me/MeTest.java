/*
 * Robolectric tests drive the Me tab and the screens reached from it: the account page, daily
 * check-in, the wobi web page, push messages, feedback, settings, logout and share. Each test
 * first calls host.logIn with a mobile number, and several then call fetchMessages so that
 * PushService has stored two messages before a screen reads them. The preference and database
 * helpers are built over the same application as the host, so assertions read the state the
 * screens and services wrote, and tests can also change that state mid-test to steer a screen.
 * close tears the host down after each test.
 */
package com.quabemex.traffic.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quabemex.traffic.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabemex.traffic.Host;
import com.quabemex.traffic.MainActivity;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.me.action.Me17woActivity;
import com.quabemex.traffic.me.action.MeActivity;
import com.quabemex.traffic.me.action.MeSetupActivity;
import com.quabemex.traffic.me.action.PushDetailActivity;
import com.quabemex.traffic.me.action.PushListActivity;
import com.quabemex.traffic.me.action.QuestionActivity;
import com.quabemex.traffic.me.action.SuggestAct;
import com.quabemex.traffic.util.LoginDialog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.service.PushService;
import com.quabemex.traffic.view.self.MySelfInfoDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MeTest {

	/**
	 * JUnit creates a new instance of the class for each test, so every test gets its own Host and
	 * helpers.
	 */
	private final Host host = new Host();
	/**
	 * Built on host.app, so setMobile or setUserID here changes what the screens and services read
	 * next.
	 */
	private final MySharedPreferences sp = new MySharedPreferences(host.app);
	/**
	 * Reads the push and download rows through the application's content resolver, where the
	 * service and the screens store them.
	 */
	private final MyDBHelper db = new MyDBHelper(host.app.getContentResolver());

	@After
	public void close() {
		// @After runs even when an assertion has failed, so the host is released after every test.
		host.close();
	}


	/** A number nobody used yet, so the portal's check-in state starts fresh. */
	private static String freshNumber() {
		// nextInt(89999999) gives 0..89999998, so the suffix spans 10000000..99999997 and the
		// result is always 11 digits, for example "186" + 10000000 gives 18610000000.
		return "186" + (10000000 + new Random().nextInt(89999999));
	}


	/** The Me tab as a logged-in user reaches it. */
	private MeActivity me() {
		return (MeActivity) host.tab(R.id.tabMe);
	}

	/**
	 * Searches by sp.getMobile(), so it must run after logIn. It blocks until exactly two pushes
	 * are stored for that number.
	 */
	private void fetchMessages() throws Exception {
		host.app.startService(new Intent(host.app, PushService.class));
		host.waitFor(() -> db.searchPush(sp.getMobile()).size() == 2);
	}

	@Test
	public void mePageShowsTheAccountAndUnreadMessages() throws Exception {
		host.logIn("18600000001");
		fetchMessages();
		final MeActivity me = me();
		final View page = me.getWindow().getDecorView();
		// Rank and unread count fill in after the page opens, so wait for both. The count of 2 is
		// the two messages fetched above.
		host.waitFor(() -> text(page, R.id.rankTV).equals("LV3") && text(page, R.id.pushTV).equals("2条"));
		assertEquals("18600000001", text(page, R.id.mobileTV));
		assertTrue(text(page, R.id.wobiTv).contains("沃币") && text(page, R.id.wobiTv).contains("120"));
		assertEquals("35 MB", text(page, R.id.trafficTV));
		assertEquals("12 条", text(page, R.id.smsTV));
		assertEquals("点击签到", text(page, R.id.checkinBtn));
	}

	@Test
	public void checkInOnceADayAndSayWhenItFails() throws Exception {
		// An unused number, so today's check-in has not happened yet and the button first reads
		// 点击签到.
		host.logIn(freshNumber());
		final MeActivity me = me();
		final TextView checkin = (TextView) me.findViewById(R.id.checkinBtn);
		// Wait for the account to load (rank LV1 for a new number) before clicking, so the click
		// acts on loaded state.
		host.waitFor(() -> text(me.getWindow().getDecorView(), R.id.rankTV).equals("LV1"));
		checkin.performClick();
		host.waitFor(() -> checkin.getText().toString().equals("已经签到"));
		// The same-day repeat is asserted with no wait, so the refusal toast appears synchronously
		// on the click.
		checkin.performClick();
		assertEquals("您今日已经签到,不能重复签到.", ShadowToast.getTextOfLatestToast());

		// A seven-digit mobile, unlike the 11-digit ones above, makes the next check-in from a new
		// page end in the failure toast.
		sp.setMobile("1860000");
		me().findViewById(R.id.checkinBtn).performClick();
		host.waitFor(() -> "签到失败,请稍后重试.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void seventeenWoPagesOpenWithTheirForwardAndTitle() throws Exception {
		host.logIn("18600000001");
		me().findViewById(R.id.wobiTv).performClick();
		// Robolectric records the started intent instead of launching it, so the test reads its
		// forward extra and starts the page itself.
		Intent wobi = shadowOf(host.app).getNextStartedActivity();
		assertEquals("wobi", wobi.getStringExtra("forward"));
		Me17woActivity page = host.start(Me17woActivity.class, wobi);
		assertEquals("我的沃币", text(page.getWindow().getDecorView(), R.id.titleTV));
		String url = shadowOf((WebView) page.findViewById(R.id.meWebView)).getLastLoadedUrl();
		// The URL carries the phone number, and the forward value appears as w=wobi. startsWith
		// allows further parameters after it.
		assertTrue(url.startsWith("http://portal.example/woplus?pn=18600000001&a=17wo&r=redirect&w=wobi"));
		page.findViewById(R.id.backBtn).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void pushServiceStoresEachNewMessageOnceAndNotifiesIt() throws Exception {
		host.logIn("18600000001");
		fetchMessages();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification ID is the message ID's hashCode, so each message gets its own
		// notification slot.
		Notification n = shadowOf(nm).getNotification("m1".hashCode());
		// Tapping the notification opens the detail screen for that message, which is passed as
		// the pushID extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PushDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("m1", open.getStringExtra("pushID"));

		// A second fetch of the same messages must add no rows. The waits and the sleep give it
		// time to finish before the count is checked.
		host.app.startService(new Intent(host.app, PushService.class));
		host.waitFor(() -> true);
		Thread.sleep(500);
		host.waitFor(() -> true);
		assertEquals(2, db.searchPush("18600000001").size());

		// With an empty user ID the service stops itself.
		sp.setUserID("");
		host.app.startService(new Intent(host.app, PushService.class));
		host.waitFor(() -> true);
		assertTrue(shadowOf(host.service(PushService.class)).isStoppedBySelf());
	}

	@Test
	public void messagesListNewestFirstAndALongPressDeletes() throws Exception {
		host.logIn("18600000001");
		// Opened before any fetch, the list is empty and says so in a toast.
		host.start(PushListActivity.class);
		host.waitFor(() -> "您目前暂时未接收到消息.".equals(ShadowToast.getTextOfLatestToast()));

		fetchMessages();
		final ListView list = (ListView) host.start(PushListActivity.class).findViewById(R.id.pushListView);
		host.waitFor(() -> list.getAdapter().getCount() == 2);
		// Row 0 holds the newest message.
		assertEquals("流量提醒", text(list.getAdapter().getView(0, null, list), R.id.pushTitle));
		// The listener returns true to consume the long press and opens a confirm dialog, whose
		// negativeButton deletes here.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		host.waitFor(() -> list.getAdapter().getCount() == 1);
		// The deletion reaches the database, not only the adapter.
		assertEquals(1, db.searchPush("18600000001").size());
	}

	@Test
	public void messageDetailMarksItReadAndOpensEachItemByType() throws Exception {
		host.logIn("18600000001");
		fetchMessages();
		final PushDetailActivity detail = host.start(PushDetailActivity.class,
				new Intent(host.app, PushDetailActivity.class).putExtra("pushID", "m1"));
		final ListView list = (ListView) detail.findViewById(R.id.pushListView);
		// Message m1 expands into six item rows.
		host.waitFor(() -> list.getAdapter().getCount() == 6);
		// Opening m1 marks it read, which leaves one of the two messages unread.
		assertEquals(1, db.searchUnreadPush("18600000001"));
		View appRow = list.getAdapter().getView(0, null, list);
		final ImageView pic = (ImageView) appRow.findViewById(R.id.pushPic);
		host.waitFor(() -> pic.getDrawable() != null);
		// Reusing the row view that showed item 0's picture to bind item 1 must clear that
		// picture.
		list.getAdapter().getView(1, appRow, list);
		assertNull(pic.getDrawable());

		// Each item type opens a different target: 0 and 5 open an app with an AppInfo bean, 1
		// opens a purchase URL, 2 has no detail and shows a toast, and 3 opens a subject screen.
		shadowOf(list).performItemClick(0);
		host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		assertEquals("百度地图", ((AppInfo) shadowOf(host.app).getNextStartedActivity().getSerializableExtra("bean")).getPname());
		shadowOf(list).performItemClick(1);
		assertEquals("http://traffic.example/buy?id=p901", shadowOf(host.app).getNextStartedActivity().getStringExtra("PackBuyDetailUrl"));
		shadowOf(list).performItemClick(2);
		assertEquals("该消息不存在详情.", ShadowToast.getTextOfLatestToast());
		shadowOf(list).performItemClick(3);
		assertTrue(shadowOf(host.app).getNextStartedActivity().getComponent().getClassName().endsWith("MallSubjectActivity"));
		shadowOf(list).performItemClick(5);
		host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		assertEquals("沃流量管家", ((AppInfo) shadowOf(host.app).getNextStartedActivity().getSerializableExtra("bean")).getPname());
	}

	@Test
	public void feedbackIsSentAndEmptyOrOfflineIsRefused() throws Exception {
		host.logIn("18600000001");
		SuggestAct suggest = host.start(SuggestAct.class);
		// With the text box empty, sending is refused with a toast.
		suggest.findViewById(R.id.send).performClick();
		assertEquals("请输入您的建议.", ShadowToast.getTextOfLatestToast());
		// nanoTime makes the text unique per run, so the file check below cannot match an older
		// entry.
		String words = "希望增加流量提醒 " + System.nanoTime();
		((EditText) suggest.findViewById(R.id.suggest_et)).setText(words);
		suggest.findViewById(R.id.send).performClick();
		host.waitFor(() -> "反馈成功,感谢您提出的宝贵的建议和意见.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(suggest.isFinishing());
		// The sent feedback is looked for in stubs/state/feedback.txt, decoded as UTF-8 because it
		// holds Chinese text.
		assertTrue(new String(Files.readAllBytes(new File("stubs/state/feedback.txt").toPath()), StandardCharsets.UTF_8).contains(words));

		host.offline();
		SuggestAct offline = host.start(SuggestAct.class);
		((EditText) offline.findViewById(R.id.suggest_et)).setText(words);
		offline.findViewById(R.id.send).performClick();
		// Offline, the send is refused at once, with no wait.
		assertEquals("请先连接网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsOpenHelpAndCheckTheVersion() throws Exception {
		host.logIn("18600000001");
		host.start(MainActivity.class);
		MeSetupActivity setup = host.start(MeSetupActivity.class);
		assertEquals("18600000001", text(setup.getWindow().getDecorView(), R.id.user));
		setup.findViewById(R.id.question).performClick();
		// host.startNext launches the activity that the help click asked for.
		QuestionActivity help = (QuestionActivity) host.startNext();
		help.findViewById(R.id.question_backBtn).performClick();
		assertTrue(help.isFinishing());

		setup.findViewById(R.id.versionUpdate).performClick();
		// The update dialog appears only after an asynchronous version check, so the test waits
		// for it.
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MySelfInfoDialog);
		MySelfInfoDialog update = (MySelfInfoDialog) ShadowDialog.getLatestDialog();
		assertEquals("版本更新", text(update.getWindow().getDecorView(), R.id.title));
		update.findViewById(R.id.positiveButton).performClick();
		host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		assertTrue(shadowOf(host.app).getNextStartedActivity().getComponent().getClassName().endsWith("MallManagerDownloadWidgetActivity"));
		// Confirming the update opens the download screen and records a download row for content
		// c1026.
		assertTrue(db.searchDownloadIDByContentID("c1026") > 0);
	}

	@Test
	public void logoutClearsTheAccountAndAsksToLogInAgain() throws Exception {
		host.logIn("18600000001");
		host.start(MainActivity.class);
		MeSetupActivity setup = host.start(MeSetupActivity.class);
		setup.findViewById(R.id.exit).performClick();
		// Confirms the logout dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("", sp.getUserID());
		assertEquals("", sp.getMobile());
		assertFalse(sp.getLogin());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		String stopped = "";
		// Drains every stopped-service intent and joins the short names, so the check passes
		// whatever order the services stopped in.
		for (Intent i; (i = shadowOf(host.app).getNextStoppedService()) != null;) stopped += i.getComponent().getShortClassName();
		assertTrue(stopped.contains("TrafficService") && stopped.contains("PushService") && stopped.contains("SmsService1"));
	}

	@Test
	public void shareHandsTheTextToTheShareSheet() throws Exception {
		host.logIn("18600000001");
		me().findViewById(R.id.shareLay).performClick();
		// Share goes through a chooser, and the real send intent is in its EXTRA_INTENT.
		Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("查流量一目了然"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}
}
