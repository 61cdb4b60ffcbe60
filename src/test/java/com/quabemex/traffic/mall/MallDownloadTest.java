/*
 * Drives the mall's download features end to end through Host: it opens the mall tab, search and
 * detail screens, presses their download buttons, and polls the screens and the download provider
 * until the expected states show. A DownloadManager on the app's own content resolver reads and
 * enqueues the same rows the app's screens list, so a test can check a screen's state against the
 * stored status. Packages are installed through the shadow package manager plus a broadcast to the
 * app's receiver. After each test Host.close lets running downloads end and destroys what was
 * started.
 */
package com.quabemex.traffic.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quabemex.traffic.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.Host;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.action.MallActivity;
import com.quabemex.traffic.mall.action.MallAppDetailActivity;
import com.quabemex.traffic.mall.action.MallJingpinActivity;
import com.quabemex.traffic.mall.action.MallManagerActivity;
import com.quabemex.traffic.mall.action.MallManagerDownloadActivity;
import com.quabemex.traffic.mall.action.MallManagerDownloadWidgetActivity;
import com.quabemex.traffic.mall.action.MallSearchActivity;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.receiver.MyReceiver;
import com.quabemex.traffic.view.self.MySelfInfoDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MallDownloadTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets a Host with empty activity and
	 * service lists.
	 */
	private final Host host = new Host();
	/**
	 * Writes the same application prefs the mall screens read; tests set the user ID here before
	 * opening screens.
	 */
	private final MySharedPreferences sp = new MySharedPreferences(host.app);
	/**
	 * Built with the app's package name, so queries and enqueues here see and create the same rows
	 * as the app's downloads.
	 */
	private final DownloadManager dm = new DownloadManager(host.app.getContentResolver(), host.app.getPackageName());

	@After
	public void close() {
		// Runs after failing tests too, so a broken test still lets its downloads end and its
		// screens be destroyed.
		host.close();
	}


	private MallActivity mall() {
		return (MallActivity) host.tab(R.id.tabMartket);
	}

	private static ActivityGroup group(ActivityGroup parent) {
		// Used where the mall's current child is itself a tab host (the manager screen), to reach
		// one level deeper.
		return (ActivityGroup) parent.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * A device package the way the system installs it, announced as the system does (to the
	 * receiver by name: Robolectric's manifest filters drop the data scheme).
	 */
	private void install(String name, String version) throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.versionName = version;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = name;
		// The package is listed before the broadcast goes out, so it is already present when the
		// broadcast is handled.
		shadowOf(host.app.getPackageManager()).installPackage(p);
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)).setClass(host.app, MyReceiver.class));
		// A null version name, as in com.example.unversioned, goes through the same path; the wait
		// ends only once the application's installed-app record names this package.
		host.waitFor(() -> com.quabemex.traffic.MyApplication.myApp.getAlreadApp() != null
				&& com.quabemex.traffic.MyApplication.myApp.getAlreadApp().toString().contains(name));
	}

	/** The detail page of the search's first hit, opened from its row. */
	private MallAppDetailActivity detail(String key) throws Exception {
		// Started directly with the key extra, as the mall's search box sends it.
		final MallSearchActivity search = host.start(MallSearchActivity.class,
				new Intent(host.app, MallSearchActivity.class).putExtra("key", key));
		final ListView list = (ListView) search.findViewById(R.id.appListView);
		// Position 1 is the first hit after one header row, so a count above 2 (header, footer and
		// at least one hit) means a hit has loaded.
		host.waitFor(() -> list.getAdapter().getCount() > 2);
		shadowOf(list).performItemClick(1);
		// The row click only records the started intent; startNext builds the detail activity from
		// it.
		return (MallAppDetailActivity) host.startNext();
	}

	/** The embedded download button's window, as the detail page shows it. */
	private static View button(MallAppDetailActivity detail) {
		return ((ViewGroup) detail.findViewById(R.id.detailDownLay)).getChildAt(0);
	}

	private int status(long id) {
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		// 0 when no row has that id, for example after a download was removed.
		int s = c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : 0;
		// Closed on every call because waitFor calls this repeatedly while polling.
		c.close();
		return s;
	}

	@Test
	public void detailShowsTheAppAndItsButtonDownloadsAndCancels() throws Exception {
		sp.setUserID("100001");
		final MallAppDetailActivity detail = detail("相机");
		View page = detail.getWindow().getDecorView();
		assertEquals("相机美颜", text(page, R.id.appName));
		assertEquals("3.5", text(page, R.id.appVer));
		assertEquals("2026-11-12", text(page, R.id.appTime));
		assertEquals("拍照自动美颜", text(page, R.id.appDesc));
		assertEquals(4, ((LinearLayout) page.findViewById(R.id.adLayout)).getChildCount());

		detail.findViewById(R.id.shareBtn).performClick();
		// The share click starts a chooser; the send intent itself travels inside its EXTRA_INTENT
		// extra.
		Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("下载地址http://mall.example/wo?app=c1019"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		final View embedded = button(detail);
		final Button button = (Button) embedded.findViewById(R.id.myDownBtn);
		// The button's label is set asynchronously, so the click waits until it shows the idle
		// download label.
		host.waitFor(() -> button.getText().toString().equals("点击下载"));
		button.performClick();
		// The download runs through the services and main looper that waitFor keeps turning; the
		// wait ends at the completed text with 100%.
		host.waitFor(() -> text(embedded, R.id.downStateTxt).equals("已完成\t已下载:100%"));
		assertEquals(View.VISIBLE, embedded.findViewById(R.id.downLay).getVisibility());

		embedded.findViewById(R.id.cancelBtn).performClick();
		host.waitFor(() -> button.getVisibility() == View.VISIBLE && button.getText().toString().equals("点击下载"));
		// After cancelling, the app's own table no longer maps content ID c1019 to a download,
		// which searchDownloadIDByContentID reports as 0.
		assertEquals(0, new MyDBHelper(host.app.getContentResolver()).searchDownloadIDByContentID("c1019"));
	}

	@Test
	public void detailButtonKnowsInstalledAndUpdatableApps() throws Exception {
		// Three installs: one with no version name, one matching the version 3.5 the camera detail
		// shows, and notes at 1.0, which the notes detail is expected to offer as an update.
		install("com.example.unversioned", null);
		install("com.example.camera", "3.5");
		install("com.example.notes", "1.0");
		final Button installed = (Button) button(detail("相机")).findViewById(R.id.myDownBtn);
		host.waitFor(() -> installed.getText().toString().equals("已安装"));
		final Button updatable = (Button) button(detail("记事本")).findViewById(R.id.myDownBtn);
		host.waitFor(() -> updatable.getText().toString().equals("可更新"));
	}

	@Test
	public void downloadScreensLetGoOfTheirReceiversWhenClosedOnTheirOwn() throws Exception {
		// A baseline rather than zero, because the application may already hold receivers of its
		// own.
		int before = shadowOf(host.app).getRegisteredReceivers().size();
		AppInfo app = new AppInfo();
		app.setContentid("c1019");
		host.start(MallManagerDownloadWidgetActivity.class);
		host.start(MallManagerDownloadActivity.class);
		// The detail screen is given a bean with only a content ID, enough for it to start and
		// register its receiver.
		host.start(MallAppDetailActivity.class, new Intent(host.app, MallAppDetailActivity.class).putExtra("bean", app));
		// Each of the three screens adds one receiver; close must remove all three again.
		assertEquals(before + 3, shadowOf(host.app).getRegisteredReceivers().size());
		host.close();
		assertEquals(before, shadowOf(host.app).getRegisteredReceivers().size());
	}

	/** The list row showing the app of that name. */
	private static View row(ListView list, String name) {
		// Skips header rows and stops before the last entry, the footer; getView with no recycled
		// view builds the row as the adapter would show it.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - 1; i++) {
			if (((AppInfo) list.getAdapter().getItem(i)).getPname().equals(name)) return list.getAdapter().getView(i, null, list);
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void rowButtonDownloadsWithProgressAndSaysWhenThereIsNoPackage() throws Exception {
		// The mall tab opens on MallJingpinActivity, whose list holds the rows.
		MallJingpinActivity jingpin = (MallJingpinActivity) mall().getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) jingpin.findViewById(R.id.appListView);
		host.waitFor(() -> list.getAdapter().getCount() > 20);
		final View row = row(list, "手电筒");
		final Button button = (Button) row.findViewById(R.id.myDownBtn);
		// The click waits until the button carries a tag as well as its label.
		host.waitFor(() -> button.getText().toString().equals("下载") && button.getTag() != null);
		button.performClick();
		host.waitFor(() -> text(row, R.id.downStateTxt).equals("已  完  成"));
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.downProgressBar)).getProgress());
		assertEquals(View.VISIBLE, row.findViewById(R.id.downLay).getVisibility());

		jingpin.findViewById(R.id.tabItemMid).performClick();
		// Eight app rows once headers and the single footer are taken off the count.
		host.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - 1 == 8);
		final View coming = row(list, "沃音乐");
		final Button comingButton = (Button) coming.findViewById(R.id.myDownBtn);
		host.waitFor(() -> comingButton.getTag() != null);
		comingButton.performClick();
		// An app with no download address ends in this toast, and its button returns to the idle
		// label.
		host.waitFor(() -> "下载失败,沃音乐没有对应的下载地址.".equals(ShadowToast.getTextOfLatestToast()));
		host.waitFor(() -> comingButton.getTag() != null && comingButton.getText().toString().equals("下载"));
	}

	private ListView downloadList(MallActivity mall) {
		mall.findViewById(R.id.composerManager).performClick();
		// Two levels of tab hosts: the mall shows MallManagerActivity, whose own current child
		// holds the download list.
		return (ListView) group(mall).getLocalActivityManager().getCurrentActivity().findViewById(R.id.appListView);
	}

	private long enqueue(String contentId) {
		// The file name comes from the content ID; enqueue("missing") is the download the tests
		// expect to fail.
		DownloadManager.Request r = new DownloadManager.Request(Uri.parse("http://download.example/files/" + contentId + ".apk"));
		// Needs external storage, which Host mounts when it is built.
		r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/");
		r.setTitle(contentId);
		return dm.enqueue(r);
	}

	private MySelfInfoDialog tapRow(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				shadowOf(list).performItemClick(i);
				break;
			}
		}
		// If no row has that id, nothing is clicked and this returns whatever dialog was shown
		// last.
		return (MySelfInfoDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void emptyDownloadListLeadsBackToTheMall() throws Exception {
		MallActivity mall = mall();
		downloadList(mall);
		// With no downloads the list screen shows unDownBtn, whose click sends the mall back to
		// its featured screen.
		View undown = group(mall).getLocalActivityManager().getCurrentActivity().findViewById(R.id.unDownBtn);
		assertEquals(View.VISIBLE, undown.getVisibility());
		undown.performClick();
		assertTrue(mall.getLocalActivityManager().getCurrentActivity() instanceof MallJingpinActivity);
	}

	@Test
	public void downloadListRowsOfferTheirStatesActions() throws Exception {
		// One download expected to succeed and one to fail, both waited on in the provider before
		// the list opens.
		final long done = enqueue("c1020"), failed = enqueue("missing");
		host.waitFor(() -> status(done) == DownloadManager.STATUS_SUCCESSFUL && status(failed) == DownloadManager.STATUS_FAILED);
		final ListView list = downloadList(mall());
		host.waitFor(() -> list.getAdapter().getCount() == 2);

		// On a finished row the positive button starts an install view for an APK, checked by
		// action and MIME type.
		tapRow(list, done).findViewById(R.id.positiveButton).performClick();
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		MySelfInfoDialog failedDialog = tapRow(list, failed);
		assertEquals("下载失败", text(failedDialog.getWindow().getDecorView(), R.id.title));
		// The negative button on a failed row removes it, leaving one row.
		failedDialog.findViewById(R.id.negativeButton).performClick();
		host.waitFor(() -> list.getAdapter().getCount() == 1);

		final long running = enqueue("c1028");
		// Waits for both the running status and the new row, so tapRow finds it.
		host.waitFor(() -> status(running) == DownloadManager.STATUS_RUNNING && list.getAdapter().getCount() == 2);
		// On a running row the positive button pauses; on the paused row it resumes, and the
		// download then finishes.
		tapRow(list, running).findViewById(R.id.positiveButton).performClick();
		host.waitFor(() -> status(running) == DownloadManager.STATUS_PAUSED);
		MySelfInfoDialog paused = tapRow(list, running);
		assertEquals("下载暂停", text(paused.getWindow().getDecorView(), R.id.title));
		paused.findViewById(R.id.positiveButton).performClick();
		host.waitFor(() -> status(running) == DownloadManager.STATUS_SUCCESSFUL);
	}

	@Test
	public void updatesListOlderInstalledAppsAndUpdateAllQueuesThem() throws Exception {
		// A user ID that no earlier run used, built from System.nanoTime.
		sp.setUserID("u" + System.nanoTime());
		install("com.example.notes", "1.0");
		MallActivity mall = mall();
		downloadList(mall);
		MallManagerActivity manager = (MallManagerActivity) group(mall);
		manager.findViewById(R.id.tabItemMid).performClick();
		final View renew = manager.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
		final ListView list = (ListView) renew.findViewById(R.id.appListView);
		// The updates tab lists the older installed app; the wait ends at four adapter entries.
		host.waitFor(() -> list.getAdapter().getCount() == 2 + 2);
		assertTrue(text(renew, R.id.renewAllBtn).startsWith("免流量全部更新(共节省"));
		renew.findViewById(R.id.renewAllBtn).performClick();
		// Update all enqueues downloads; the wait ends when the provider holds exactly two rows.
		host.waitFor(() -> dm.query(new DownloadManager.Query()).getCount() == 2);

		manager.findViewById(R.id.tabItemRight).performClick();
		final View history = manager.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
		final ListView historyList = (ListView) history.findViewById(R.id.appListView);
		host.waitFor(() -> historyList.getAdapter().getCount() == 2 + 2);
		// Position 1, the first app after the header; its button must show some state other than
		// the plain download label.
		View first = historyList.getAdapter().getView(1, null, historyList);
		final Button reinstall = (Button) first.findViewById(R.id.myDownBtn);
		host.waitFor(() -> reinstall.getText().length() > 0);
		assertFalse(reinstall.getText().toString().equals("下载"));
	}
}
