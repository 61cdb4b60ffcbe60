package com.quabemex.traffic.view.self;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.BannerPagerListAdapter;
import com.quabemex.traffic.mall.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Auto-scrolling banner of AppInfo pages, with one dot per page and the current page's title shown
 * below.
 */
public class BannerView extends LinearLayout {
	private static final String TAG = BannerView.class.getSimpleName();

	private ArrayList<AppInfo> datas;

	/** 图片底部的文字 */
	private TextView layout_title;

	private LinearLayout layout_point;// 点布局
	private List<ImageView> points = new ArrayList<ImageView>();

	private ViewPager banner_vwp;
	private ScheduledExecutorService scheduledExecutorService;

	private BannerPagerListAdapter adapter;

	/** 图片滑动监听事件 */
	private MyPageChangeListener myPageChangeListener;

	/**
	 * Tick counter for auto-scroll. It is not updated by manual swipes, so the next tick goes to
	 * the counter's page, not the swiped one.
	 */
	private int currentItem = 0;

	Context ctx;
	AQuery aq;

	public BannerView(Context context, ArrayList<AppInfo> data) {
		super(context);
		ctx = context;
		aq = new AQuery(ctx);
		points.clear();
		this.datas = data;
		initView();
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		aq = new AQuery(ctx);
		this.datas = new ArrayList<AppInfo>();
		initView();
	}

	public void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.mall_banner, this);
		banner_vwp = (ViewPager) findViewById(R.id.banner_vwp);
		layout_title = (TextView) findViewById(R.id.layout_title);
		layout_point = (LinearLayout) findViewById(R.id.layout_point);
		banner_vwp.removeAllViews();
		layout_point.removeAllViews();

		// Builds one 15x15 px dot, with 5 px margins, for each item, in list order. Dot index
		// matches page index.
		for (int i = 0; i < this.datas.size(); i++) {
			ImageView img = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.mall_banner_point, null);
			LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(15, 15);
			margin.setMargins(5, 5, 5, 5);
			img.setLayoutParams(margin);
			points.add(img);
			layout_point.addView(img);
		}
		// With no items (a banner inflated from XML) there is no page to show or scroll to.
		if (datas.isEmpty()) return;
		layout_title.setText(datas.get(0).getPname());
		adapter = new BannerPagerListAdapter(ctx, aq);
		adapter.setData(datas);
		banner_vwp.setAdapter(adapter);
		myPageChangeListener = new MyPageChangeListener();
		banner_vwp.setOnPageChangeListener(myPageChangeListener);
		// Starts auto-scroll as soon as the view is built.
		onStart();
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		private int oldPosition = 0;

		/**
		 * This method will be invoked when a new page becomes selected.
		 * position: Position index of the new selected page.
		 */
		public void onPageSelected(int position) {
			// Marks the newly selected page's dot focused and the previous one normal, then
			// remembers the new position for the next swap.
			layout_title.setText(datas.get(position).getPname());
			points.get(oldPosition).setBackgroundResource(R.drawable.banner_dot_normal);
			points.get(position).setBackgroundResource(R.drawable.banner_dot_focused);
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {

		}

		/**
		 * This method will be invoked when the current page is scrolled
		 * position : Position index of the first page currently being displayed.
		 * Page position+1 will be visible if positionOffset is nonzero.
		 */
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

	}

	private class ScrollTask implements Runnable {
		public void run() {
			// Runs on the executor thread, so it only posts a message. The page change itself
			// happens on the thread that owns the handler.
			synchronized (banner_vwp) {
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	public void onStart() {
		// Each call makes a new executor. Calling this twice without onStop leaves the first one
		// ticking.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// First tick after 1 s, then every 5 s.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 5, TimeUnit.SECONDS);
	}

	public void onStop() {
		// Shutdown drops the pending periodic ticks.
		scheduledExecutorService.shutdown();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			currentItem++;
			int retId = currentItem % datas.size();
			banner_vwp.setCurrentItem(retId);
		};
	};
}
