/*
 * Checks the mall's browsing screens: the tab bar switching child screens, the featured list's
 * paging and banner, the app, game, category and subject lists, and search. Each test opens
 * screens through Host, waits with waitFor until asynchronous loads fill the lists, then compares
 * row counts, texts and the intents that clicks start. Counts go through rows(), so header and
 * footer rows never enter the expected numbers. Host.connectionsFail breaks the network for one
 * paging step and restores it before the next.
 */
package com.quabemex.traffic.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quabemex.traffic.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.quabemex.traffic.Host;
import com.quabemex.traffic.MainActivity;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.action.MallActivity;
import com.quabemex.traffic.mall.action.MallAppActivity;
import com.quabemex.traffic.mall.action.MallAppDetailActivity;
import com.quabemex.traffic.mall.action.MallCategoryActivity;
import com.quabemex.traffic.mall.action.MallGameActivity;
import com.quabemex.traffic.mall.action.MallJingpinActivity;
import com.quabemex.traffic.mall.action.MallManagerActivity;
import com.quabemex.traffic.mall.action.MallSearchActivity;
import com.quabemex.traffic.mall.action.MallSubjectActivity;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.view.self.BannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MallTest {

	private final Host host = new Host();
	private final MySharedPreferences sp = new MySharedPreferences(host.app);

	@After
	public void close() {
		host.close();
	}

	/** The Mall tab as the user reaches it: MainActivity, then its second tab. */
	private MallActivity mall() {
		return (MallActivity) host.tab(R.id.tabMartket);
	}

	private static Activity child(Activity group) {
		// The current child of a tab host; the mall tab and its subscreens are ActivityGroups.
		return ((android.app.ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}


	/** The app rows of a list, without its header and footer rows. */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private View row(ListView list, int i) {
		// i counts app rows only, so it is shifted past the header rows.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private AppInfo startedBean() {
		// Clicks only record intents; this fails unless the last one targets the detail screen,
		// and then returns the bean it carries.
		Intent detail = shadowOf(host.app).getNextStartedActivity();
		assertTrue(detail.getComponent().getClassName().endsWith("MallAppDetailActivity"));
		return (AppInfo) detail.getSerializableExtra("bean");
	}

	@Test
	public void mallTabsSwitchAndTheSearchBoxNeedsAKey() throws Exception {
		MallActivity mall = mall();
		assertTrue(child(mall) instanceof MallJingpinActivity);
		int[] tabs = { R.id.composerApp, R.id.composerGame, R.id.composerManager, R.id.composerJingpin };
		Class<?>[] screens = { MallAppActivity.class, MallGameActivity.class, MallManagerActivity.class, MallJingpinActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			mall.findViewById(tabs[i]).performClick();
			assertTrue(screens[i].isInstance(child(mall)));
			// The selected tab's label turns opaque white; the loop ends on composerJingpin, so
			// the mall is back on its first screen.
			assertEquals(0xFFFFFFFF, ((TextView) ((LinearLayout) mall.findViewById(tabs[i])).getChildAt(1)).getCurrentTextColor());
		}
		EditText key = (EditText) mall.findViewById(R.id.searchKey);
		// With no key the search is refused with a toast and nothing is started.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键字.", ShadowToast.getTextOfLatestToast());
		key.setText("微");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent search = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MallSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("微", search.getStringExtra("key"));
	}

	@Test
	public void jingpinPagesToTheEndUnderItsBanner() throws Exception {
		final MallJingpinActivity jingpin = (MallJingpinActivity) child(mall());
		final ListView list = (ListView) jingpin.findViewById(R.id.appListView);
		// The first page is 20 app rows under two headers, the banner being position 1.
		host.waitFor(() -> rows(list) == 20 && list.getHeaderViewsCount() == 2);
		Host.connectionsFail(true);
		// With connections failing, the footer click shows the load-error toast and adds no rows.
		jingpin.findViewById(R.id.xlistview_footer_content).performClick();
		host.waitFor(() -> "加载数据错误.".equals(ShadowToast.getTextOfLatestToast()));
		Host.connectionsFail(false);
		jingpin.findViewById(R.id.xlistview_footer_content).performClick();
		// Once connections work, the same click loads the last page: 20 + 5 = 25 rows.
		host.waitFor(() -> rows(list) == 25);
		jingpin.findViewById(R.id.xlistview_footer_content).performClick();
		// Checked without waiting, so this end-of-data toast appears at once on the click.
		assertEquals("数据已经加载完毕.", ShadowToast.getTextOfLatestToast());

		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		assertEquals("微信", startedBean().getPname());

		BannerView banner = (BannerView) list.getAdapter().getView(1, null, list);
		LinearLayout dots = (LinearLayout) banner.findViewById(R.id.layout_point);
		assertEquals(3, dots.getChildCount());
		((ViewPager) banner.findViewById(R.id.banner_vwp)).setCurrentItem(1);
		assertEquals(R.drawable.banner_dot_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.banner_dot_normal, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals("愤怒的小鸟", text(banner, R.id.layout_title));

		jingpin.findViewById(R.id.tabItemMid).performClick();
		// Two tab clicks in a row leave two requests in flight; only the last tab's rows may end
		// in the list.
		jingpin.findViewById(R.id.tabItemRight).performClick();
		assertOnlyTheLastTabsRows(list, 8);
	}

	/** Both tabs' requests have come back, and only the tab switched to last fills the list. */
	private void assertOnlyTheLastTabsRows(final ListView list, int count) throws Exception {
		// A zero active count means no androidquery request is left; idling then runs any callback
		// still queued, so a late reply from the earlier tab would show before the final count.
		host.waitFor(() -> rows(list) == count && AjaxCallback.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, rows(list));
	}

	@Test
	public void appAndGameTabsListAppsAndCategoriesOpenTheirApps() throws Exception {
		MallActivity mall = mall();
		mall.findViewById(R.id.composerApp).performClick();
		final MallAppActivity apps = (MallAppActivity) child(mall);
		final ListView list = (ListView) apps.findViewById(R.id.appListView);
		host.waitFor(() -> rows(list) == 11);
		apps.findViewById(R.id.tabItemMid).performClick();
		final GridView grid = (GridView) apps.findViewById(R.id.appGridView);
		host.waitFor(() -> grid.getAdapter().getCount() == 4);
		// The category name cell has leading spaces, so the compared text keeps them.
		assertEquals("    工具", text(grid.getAdapter().getView(1, null, grid), R.id.catName));
		shadowOf(grid).performItemClick(1);
		Intent category = shadowOf(host.app).getNextStartedActivity();
		assertEquals("102", category.getStringExtra("cid"));
		final MallCategoryActivity tools = host.start(MallCategoryActivity.class, category);
		// The category screen shows its category name in its search field.
		assertEquals("工具", text(tools.getWindow().getDecorView(), R.id.searchKey));
		final ListView toolList = (ListView) tools.findViewById(R.id.appListView);
		host.waitFor(() -> rows(toolList) == 14);

		// The fourth category has no apps, so its screen ends in the no-data toast.
		shadowOf(grid).performItemClick(3);
		host.start(MallCategoryActivity.class, shadowOf(host.app).getNextStartedActivity());
		host.waitFor(() -> "暂时没有数据,请稍后重试.".equals(ShadowToast.getTextOfLatestToast()));

		mall.findViewById(R.id.composerGame).performClick();
		final MallGameActivity games = (MallGameActivity) child(mall);
		final ListView gameList = (ListView) games.findViewById(R.id.appListView);
		host.waitFor(() -> rows(gameList) == 3);
		assertEquals("愤怒的小鸟", text(row(gameList, 0), R.id.appName));
		games.findViewById(R.id.tabItemRight).performClick();
		games.findViewById(R.id.tabItemLeft).performClick();
		// Same check as on the featured screen, here with three game rows.
		assertOnlyTheLastTabsRows(gameList, 3);
	}

	@Test
	public void subjectsOpenTheirApps() throws Exception {
		final MallSubjectActivity subjects = host.start(MallSubjectActivity.class);
		final ListView list = (ListView) subjects.findViewById(R.id.subjectListView);
		host.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("装机必备", text(list.getAdapter().getView(0, null, list), R.id.subjectName));
		shadowOf(list).performItemClick(0);
		Intent category = shadowOf(host.app).getNextStartedActivity();
		// The first subject opens the category screen for its cid, which then lists five apps.
		assertEquals("301", category.getStringExtra("cid"));
		final ListView apps = (ListView) host.start(MallCategoryActivity.class, category).findViewById(R.id.appListView);
		host.waitFor(() -> rows(apps) == 5);
	}

	@Test
	public void searchFindsByNameAndSaysWhenNothingIs() throws Exception {
		Intent intent = new Intent(host.app, MallSearchActivity.class).putExtra("key", "微");
		final MallSearchActivity search = host.start(MallSearchActivity.class, intent);
		final ListView list = (ListView) search.findViewById(R.id.appListView);
		host.waitFor(() -> rows(list) == 2);
		EditText key = (EditText) search.findViewById(R.id.searchKey);
		key.setText("象棋");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A new search replaces the earlier hits; the wait ends at one row with the expected name.
		host.waitFor(() -> rows(list) == 1 && text(row(list, 0), R.id.appName).equals("中国象棋"));
		key.setText("不存在的应用");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A key that matches nothing ends in the same no-data toast as an empty category.
		host.waitFor(() -> "暂时没有数据,请稍后重试.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
