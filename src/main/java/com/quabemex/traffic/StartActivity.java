/*
 * Launch screen that decides where the user goes next, using saved preferences and network state.
 * With no network it only shows a toast. With a saved user ID it waits 3 seconds, then starts
 * PushService, starts TrafficService when that is needed, and opens MainActivity. With a saved
 * mobile and pass code that is not yet validated, it opens VarifyAct at once. Otherwise it asks a
 * server for the phone number and, if the reply is valid, registers that number. Every failure on
 * that path falls back to WelcomeActivity after 3 seconds.
 */
package com.quabemex.traffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.General;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.util.service.PushService;
import com.quabemex.traffic.util.service.TrafficService;

import org.json.JSONObject;

/**
 * 启动页.
 */
public class StartActivity extends Activity {
	private static final String TAG = StartActivity.class.getSimpleName();
	int width = 0;
	int height = 0;
	AQuery aq;
	Handler handler = new Handler();
	General G = null;
	MySharedPreferences sp = null;
	ProgressDialog pDialog = null;

	/**
	 * Posted with a 3-second delay by toWelcome. It finishes this activity after launching the
	 * next one, so Back does not return to the launch screen.
	 */
	Runnable runnableWel = new Runnable() {
		@Override
		public void run() {
			Intent itt = new Intent(StartActivity.this, WelcomeActivity.class);
			startActivity(itt);
			StartActivity.this.finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	};

	Runnable runnableEnter = new Runnable() {
		@Override
		public void run() {
			Intent push = new Intent(StartActivity.this, PushService.class);
			startService(push);
			// TrafficService starts only when it is not already running and both a user ID and a
			// mobile are stored. PushService above is started unconditionally.
			if (!AndroidTools.isServiceRunning(StartActivity.this, TrafficService.class.getName())) {
				if (!sp.getUserID().equals("") && !sp.getMobile().equals("")) {
					Intent traffic = new Intent(StartActivity.this, TrafficService.class);
					startService(traffic);
				}
			}
			Intent itt = new Intent(StartActivity.this, MainActivity.class);
			startActivity(itt);
			StartActivity.this.finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		G = new General(StartActivity.this);
		sp = new MySharedPreferences(StartActivity.this);
		aq = new AQuery(StartActivity.this);
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		screenInfo();
		MyLog.e(TAG, "sp.getUserID()=" + sp.getUserID());
		MyLog.e(TAG, "sp.getMobile()=" + sp.getMobile());
		MyLog.e(TAG, "sp.getAlreadyValid()=" + sp.getAlreadyValid());
		// Branch order matters: a stored user ID wins over a pending verification, so VarifyAct is
		// chosen only when no user ID exists. With no network nothing is scheduled, and the screen
		// stays open.
		if (!AndroidTools.isNetworkConnected(this)) {
			showToast("请先连接网络.");
		} else if (!sp.getUserID().equals("")) {
			enter();
		} else if (!sp.getMobile().equals("") && !sp.getPassCode().equals("") && !sp.getAlreadyValid()) {
			toVarify();
		} else {
			getPhoneNum();
		}
	}

	/**
	 * Cancels both delayed navigations so that a runnable still queued on handler cannot open
	 * another activity after this one is destroyed.
	 */
	private void removeRun() {
		handler.removeCallbacks(runnableWel);
		handler.removeCallbacks(runnableEnter);
	}

	private void toWelcome() {
		handler.postDelayed(runnableWel, 3 * 1000);
	}

	private void enter() {
		handler.postDelayed(runnableEnter, 3 * 1000);
	}

	/**
	 * Unlike the other two routes, this one navigates immediately, with no delay and no transition
	 * animation.
	 */
	private void toVarify() {
		Intent it = new Intent(this, VarifyAct.class);
		startActivity(it);
		finish();
	}

	/**
	 * 获取手机号
	 */
	private void getPhoneNum() {
		String url = "http://wap.17wo.cn/MobileInfo!getUserMobile.action";
		// The body is read as plain text. After trimming it must pass Tools.isMobile; any non-200
		// status, empty body or invalid number leads to toWelcome.
		aq.ajax(url, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() != 200) {
					toWelcome();
				} else {
					if (json == null || json.equals("")) {
						toWelcome();
					} else {
						String _mobile = json.trim();
						if (!Tools.isMobile(json.trim())) {
							toWelcome();
						} else {
							register(_mobile);
						}
					}
				}
			}
		});
	}

	private void register(final String _mobile) {
		CreateProgressDialog("正在登录...");
		// The query carries the phone number, device fields from General, the screen size read in
		// onCreate, brand and model joined without a separator, and the channel.
		String url = "http://register.example/regphone?pn=" + _mobile + "&ei=" + General.imei + "&si=" + General.imsi
				+ "&sver=" + General.versionName + "&sw=" + width + "&sh=" + height + "&mobile=" + General.brand
				+ General.model + "&channelid=" + General.channel;
		// Only the part before '?' is logged, so the query values stay out of the log.
		MyLog.e(TAG, "url=" + url.substring(0, url.indexOf('?')));
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					MyLog.e(TAG, "status.getCode()=" + status.getCode());
					if (status.getCode() != 200) {
						toWelcome();
					} else {
						MyLog.e(TAG, "json.toString()=" + json.toString());
						// A missing "code" counts as 1, which is failure; any other value is
						// success. For example, code 0 stores the returned uid, or an empty string
						// if it is absent, and then enters.
						int _code = json.isNull("code") ? 1 : json.getInt("code");
						if (_code == 1) {
							toWelcome();
						} else {
							String s = (json.isNull("uid") ? "" : json.getString("uid"));
							sp.setUserID(s);
							sp.setMobile(_mobile);
							sp.setPassCode("");
							// The pass code is cleared, the validation time is set to now, and
							// already-valid is set to true, so later launches skip the VarifyAct
							// branch.
							sp.setValid(System.currentTimeMillis());
							sp.setAlreadyValid(true);
							enter();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					toWelcome();
				}
			}
		});
	}

	/**
	 * Any earlier dialog is dismissed first, so pDialog holds only one. The dialog can be
	 * cancelled with Back but not by touching outside it.
	 */
	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(StartActivity.this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.setInverseBackgroundForced(false);
		pDialog.setCanceledOnTouchOutside(false); // 区域外是否能取消
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		pDialog.show();
	}

	private void closeDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(StartActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only logs the display metrics; none of these values are stored.
	 */
	public void screenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//屏幕宽（像素，如：480px）
		int screenWidthDip = dm.widthPixels;
		//屏幕高（像素，如：800px）
		int screenHeightDip = dm.heightPixels;
		//屏幕密度（0.75 / 1.0 / 1.5）
		float density = dm.density;
		//屏幕密度dpi（120 / 160 / 240）
		int densityDPI = dm.densityDpi;
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		MyLog.e(TAG, "屏幕宽(dip)=" + screenWidthDip);
		MyLog.e(TAG, "屏幕高(dip)=" + screenHeightDip);
		MyLog.e(TAG, "屏幕密度/像素比例(density)=" + density);
		MyLog.e(TAG, "屏幕密度/每寸像素(densityDPI)=" + densityDPI);
		MyLog.e(TAG, "屏幕宽(px)=" + w);
		MyLog.e(TAG, "屏幕高(px)=" + h);
	}

	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		// Page statistics are sent on every resume, with the stored user ID and mobile (either may
		// be empty) and point 8069.
		super.onResume();
		//页面统计
		AndroidTools.sendStaticsPoint(this, sp.getUserID(), sp.getMobile(), 8069, null);
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Runs after super.onDestroy: it cancels queued navigation and dismisses any progress
		// dialog left open by register.
		removeRun();
		closeDialog();
	}
}
