/*
 * Robolectric tests drive three custom views inside a blank Activity: XListView's pull-to-refresh
 * and footer load-more callbacks, BannerView's page indicator when built without pages, and
 * MySelfInfoDialog's button wiring. Each test records callbacks in a list and compares its string
 * form, which checks both which callbacks ran and in what order.
 */
package com.quabemex.traffic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.quabemex.traffic.R;
import com.quabemex.traffic.view.self.BannerView;
import com.quabemex.traffic.view.self.MySelfInfoDialog;
import com.quabemex.traffic.view.xListView.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Each test gets a fresh, fully started Activity to host its views.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void xListViewAsksForRefreshOnPullAndForMoreFromFooter() {
		final List<String> calls = new ArrayList<String>();
		XListView list = new XListView(activity, null);
		list.setPullLoadEnable(true);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		activity.setContentView(list);
		// Draining the main looper lets queued layout work finish before the touches arrive.
		shadowOf(Looper.getMainLooper()).idle();

		long t = SystemClock.uptimeMillis();
		// All events share one timestamp and only the y values change: pressed at 10, dragged to
		// 200 then 400, a 390-pixel pull, then released.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		// Ends the refresh that the pull started before the footer is tried.
		list.stopRefresh();

		list.findViewById(R.id.xlistview_footer_content).performClick();
		assertEquals("[refresh, more]", calls.toString());
	}

	@Test
	public void bannerFromALayoutHasNoPagesToShow() {
		BannerView banner = new BannerView(activity, Robolectric.buildAttributeSet().build());
		// Built from an empty attribute set, the banner adds no indicator points.
		assertEquals(0, ((LinearLayout) banner.findViewById(R.id.layout_point)).getChildCount());
	}

	@Test
	public void dialogButtonsReachTheirListeners() {
		final List<Integer> which = new ArrayList<Integer>();
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int w) {
				which.add(w);
				// Dismissing here lets the check below prove that the positive button reached this
				// listener.
				dialog.dismiss();
			}
		};
		MySelfInfoDialog.Builder b = new MySelfInfoDialog.Builder(activity);
		b.setTitle("退出");
		b.setMessage("您确认要退出系统吗?");
		b.setPositiveButton("确认", l);
		b.setNegativeButton("取消", l);
		MySelfInfoDialog dialog = b.create();
		dialog.show();
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		// The dialog is shown again so the negative button can be clicked too.
		dialog.show();
		dialog.findViewById(R.id.negativeButton).performClick();
		// The listener must receive the standard button constants, positive then negative.
		assertEquals("[" + DialogInterface.BUTTON_POSITIVE + ", " + DialogInterface.BUTTON_NEGATIVE + "]", which.toString());
	}
}
