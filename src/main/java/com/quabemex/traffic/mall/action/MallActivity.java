/*
 * Hosts four tab pages inside an ActivityGroup: tapping a tab header starts the matching child
 * activity through the local activity manager and places that child's decor view in mallContainer.
 * currIndex records the shown tab and starts at -1, so the switchActivity(0) call in onCreate
 * always loads the first tab. The search field's IME search action opens MallSearchActivity with
 * the keyword under the "key" extra. Tab taps and non-empty searches also send statistics points.
 */
package com.quabemex.traffic.mall.action;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabemex.traffic.R;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;

public class MallActivity extends ActivityGroup {
	private static final String TAG = MallActivity.class.getSimpleName();

	LinearLayout composerJingpin, composerApp, composerGame, composerManager;
	EditText searchKey;
	LinearLayout mallContainer;

	boolean searchSwitch = false;
	/**
	 * Index 0 to 3 of the tab on screen; -1 means none has been loaded yet.
	 */
	int currIndex = -1;
	MySharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall);
		sp = new MySharedPreferences(this);
		// Views must be bound before switchActivity(0), which reads the tab headers and
		// mallContainer.
		initView();
		switchActivity(0);
	}

	private void initView() {
		searchKey = (EditText) findViewById(R.id.searchKey);
		mallContainer = (LinearLayout) findViewById(R.id.mallContainer);

		composerJingpin = (LinearLayout) findViewById(R.id.composerJingpin);
		composerApp = (LinearLayout) findViewById(R.id.composerApp);
		composerGame = (LinearLayout) findViewById(R.id.composerGame);
		composerManager = (LinearLayout) findViewById(R.id.composerManager);

		composerJingpin.setOnClickListener(clickListener);
		composerApp.setOnClickListener(clickListener);
		composerGame.setOnClickListener(clickListener);
		composerManager.setOnClickListener(clickListener);
		searchKey.setOnEditorActionListener(keyListener);

	}

	TextView.OnEditorActionListener keyListener = new TextView.OnEditorActionListener() {
		// Only IME_ACTION_SEARCH is handled; an empty keyword shows a toast and starts nothing.
		// Returning false leaves the event unconsumed, so the editor's default handling still
		// runs.
		public boolean onEditorAction(TextView v, int arg1, KeyEvent arg2) {
			if (arg1 == EditorInfo.IME_ACTION_SEARCH) {
				String _key = Tools.convertObject(searchKey.getEditableText()
						.toString());
				if (_key.equals("")) {
					showToast("请输入关键字.");
				} else {
					AndroidTools.keyBoxGone(MallActivity.this, searchKey);
					Bundle b = new Bundle();
					b.putString("key", _key);
					Intent itt = new Intent(MallActivity.this,
							MallSearchActivity.class);
					itt.putExtras(b);
					startActivity(itt);

					// 发送统计点
					AndroidTools.sendStaticsPoint(MallActivity.this,
							8009, null);
				}
			}
			return false;
		}
	};

	/**
	 * Tab切换监听器
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Headers map to indices 0 to 3 with statistics points 8012, 8017, 8022 and 8023; the
			// point is sent even on a re-tap of the current tab, which switchActivity ignores.
			if (v.getId() == R.id.composerJingpin) {
				switchActivity(0);

				// 发送统计点
				AndroidTools.sendStaticsPoint(MallActivity.this,
						8012, null);
			} else if (v.getId() == R.id.composerApp) {
				switchActivity(1);
				AndroidTools.sendStaticsPoint(MallActivity.this,
						8017, null);
			} else if (v.getId() == R.id.composerGame) {
				switchActivity(2);
				AndroidTools.sendStaticsPoint(MallActivity.this,
						8022, null);
			} else if (v.getId() == R.id.composerManager) {
				switchActivity(3);
				AndroidTools.sendStaticsPoint(MallActivity.this,
						8023, null);
			}
		}
	};

	/**
	 * 切换子Activity
	 * 
	 * @param idx
	 *            子Activity顺序索引
	 */
	public void switchActivity(int idx) {
		// Re-selecting the shown tab returns before the headers are restyled or the child is
		// started again.
		if (idx == currIndex) {
			return;
		}
		// Every header is first reset to its normal icon and grey text, and then only the chosen
		// one gets its focus icon and white text. The casts rely on child 0 holding the icon and
		// child 1 being the TextView label.
		composerJingpin.getChildAt(0).setBackgroundResource(
				R.drawable.mall_tab_jingpin_normal);
		((TextView) composerJingpin.getChildAt(1)).setTextColor(Color
				.parseColor("#999999"));
		composerApp.getChildAt(0).setBackgroundResource(
				R.drawable.mall_tab_app_normal);
		((TextView) composerApp.getChildAt(1)).setTextColor(Color
				.parseColor("#999999"));
		composerGame.getChildAt(0).setBackgroundResource(
				R.drawable.mall_tab_game_normal);
		((TextView) composerGame.getChildAt(1)).setTextColor(Color
				.parseColor("#999999"));
		composerManager.getChildAt(0).setBackgroundResource(
				R.drawable.mall_tab_manager_normal);
		((TextView) composerManager.getChildAt(1)).setTextColor(Color
				.parseColor("#999999"));

		Intent itt = null;
		if (idx == 0) {
			// currIndex changes only inside these four branches, so only indices 0 to 3 are
			// recorded.
			currIndex = idx;
			itt = new Intent(this, MallJingpinActivity.class);
			composerJingpin.getChildAt(0).setBackgroundResource(
					R.drawable.mall_tab_jingpin_focus);
			((TextView) composerJingpin.getChildAt(1)).setTextColor(Color
					.parseColor("#ffffff"));
		} else if (idx == 1) {
			currIndex = idx;
			itt = new Intent(this, MallAppActivity.class);
			composerApp.getChildAt(0).setBackgroundResource(
					R.drawable.mall_tab_app_focus);
			((TextView) composerApp.getChildAt(1)).setTextColor(Color
					.parseColor("#ffffff"));
		} else if (idx == 2) {
			currIndex = idx;
			itt = new Intent(this, MallGameActivity.class);
			composerGame.getChildAt(0).setBackgroundResource(
					R.drawable.mall_tab_game_focus);
			((TextView) composerGame.getChildAt(1)).setTextColor(Color
					.parseColor("#ffffff"));
		} else if (idx == 3) {
			currIndex = idx;
			itt = new Intent(this, MallManagerActivity.class);
			composerManager.getChildAt(0).setBackgroundResource(
					R.drawable.mall_tab_manager_focus);
			((TextView) composerManager.getChildAt(1)).setTextColor(Color
					.parseColor("#ffffff"));
		}
		// The container is emptied before the new child's window is added, so just one tab page is
		// shown at a time. The id is fixed per tab, e.g. "2subactivity" for the game tab, so the
		// local activity manager keys each child by its tab index.
		mallContainer.removeAllViews();
		Window subActivity = getLocalActivityManager().startActivity(
				idx + "subactivity", itt);
		mallContainer.addView(subActivity.getDecorView());
	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The lifecycle callbacks below only call super and log the event.
	 */
	@Override
	public void onStart() {
		super.onStart();
		MyLog.e(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.e(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.e(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		MyLog.e(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.e(TAG, "onDestroy");
	}

}
