/*
 * Shows the stored mobile number's data usage (used, total and remaining MB) with an animated
 * ring, and sends its buttons to detail, ranking, purchase, promotion, speed-test and 4G screens.
 * getRemoteTraffic fetches JSON and writes used and total into MySharedPreferences, and
 * fillPackageData reads those preferences back into the labels and the ring. A background MyThread
 * wakes each second and posts messages to refreshHandler on the main thread. That handler
 * refetches and refills when the labels are blank or stale, and starts TrafficService when it is
 * not running or two sets of stored totals disagree. A content observer refills on provider
 * changes, and onDestroy sets destroyed to end the poll loop and unregisters the observer.
 */
package com.quabemex.traffic.traffic.action;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.action.MallSubjectActivity;
import com.quabemex.traffic.me.action.Banner4gActivity;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.LoginDialog;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.providers.RemoteTrafficColumns;
import com.quabemex.traffic.util.service.TrafficService;
import com.quabemex.traffic.view.self.RoundProgressBar;

import org.json.JSONObject;

public class TrafficActivity extends Activity {
	private static final String TAG = TrafficActivity.class.getSimpleName();
	MySharedPreferences sp;
	AQuery aq;
	MyDBHelper db;
	TextView useTrafficTv, totalTrafficTv, surplusTrafficTv, trafficPackageBtn,
			trafficTopBtn, trafficBuyBtn, activityBtn, speedBtn, open4gBtn;
	RoundProgressBar roundBar;
	/**
	 * Ring target from 0 to 100, set by fillPackageData and read by setRoundBarLay as the last
	 * step of the animation.
	 */
	int percentage = 0;
	LoginDialog loginDialog;
	RemoteTrafficContent content;
	/**
	 * Written on the main thread in onDestroy and read by MyThread on its own thread; volatile
	 * makes the write visible so the loop ends.
	 */
	volatile boolean destroyed = false;
	Button rectification;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic);
		MyLog.e(TAG, "onCreate");
		// Started before sp and the views are assigned; the thread first reads them only after its
		// one-second sleep.
		Thread myThread = new Thread(new MyThread());
		myThread.start();
		sp = new MySharedPreferences(this);
		aq = new AQuery(this);
		db = new MyDBHelper(getContentResolver());
		initView();
	}

	public void initView() {
		MyLog.e(TAG, "onActivityCreated");

		useTrafficTv = (TextView) findViewById(R.id.useTrafficTv);
		totalTrafficTv = (TextView) findViewById(R.id.totalTrafficTv);
		surplusTrafficTv = (TextView) findViewById(R.id.surplusTrafficTv);
		roundBar = (RoundProgressBar) findViewById(R.id.roundBar);
		trafficPackageBtn = (TextView) findViewById(R.id.trafficPackageBtn);
		trafficTopBtn = (TextView) findViewById(R.id.trafficTopBtn);
		trafficBuyBtn = (TextView) findViewById(R.id.trafficBuyBtn);
		activityBtn = (TextView) findViewById(R.id.activityBtn);
		speedBtn = (TextView) findViewById(R.id.speedBtn);
		open4gBtn = (TextView) findViewById(R.id.open4gBtn);
		trafficPackageBtn.setOnClickListener(clickListener);
		trafficTopBtn.setOnClickListener(clickListener);
		trafficBuyBtn.setOnClickListener(clickListener);
		activityBtn.setOnClickListener(clickListener);
		speedBtn.setOnClickListener(clickListener);
		open4gBtn.setOnClickListener(clickListener);

		rectification = (Button) findViewById(R.id.rectification);
		rectification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Full access needs a user id, a mobile number and the valid flag. A mobile number
				// and pass code without the flag shows the login dialog in its default position,
				// and any other case shows it centered. The click listener repeats this gate.
				if (!sp.getUserID().equals("") && !sp.getMobile().equals("")
						&& sp.getAlreadyValid()) {
					Intent intent = new Intent(TrafficActivity.this,
							TraffiCrectificationActivity.class);
					startActivity(intent);
				} else if (!sp.getMobile().equals("")
						&& !sp.getPassCode().equals("")
						&& !sp.getAlreadyValid()) {
					loginDialog = new LoginDialog(TrafficActivity.this,
							R.style.loginDialog);
					loginDialog.show();
				} else {
					loginDialog = new LoginDialog(TrafficActivity.this,
							R.style.loginDialog);
					loginDialog.getWindow().setGravity(Gravity.CENTER);
					loginDialog.show();
				}
			}
		});

		// Without login no fetch is made and no observer is registered, and refreshHandler also
		// skips refills.
		if (sp.getLogin()) {
			getRemoteTraffic();
			registerRemoteTrafficObserver();
		}
	}

	/**
	 * 流量包数据填充
	 */
	private void fillPackageData() {
		// These stay 0 when either preference is blank, so the labels then show zero totals.
		double mUsed = 0;
		double mTotal = 0;
		double mLave = 0;
		if (!sp.getMobile().equals("")) {
			if (!sp.getTotalFlow().trim().equals("")&&!sp.getUseFlow().trim().equals("")) {
				mUsed = Double.valueOf(sp.getUseFlow().trim());
				Log.e("获取已用流量", sp.getUseFlow().trim() + mUsed);
				mTotal = Double.valueOf(sp.getTotalFlow().trim());
				mLave = Double.valueOf(sp.getTotalFlow().trim())
						- Double.valueOf(sp.getUseFlow().trim());
				// Worked cases: used 300 of 1000 leaves 700 remaining, giving 30. Used 1200 of
				// 1000 leaves -200, giving 100. Used 0 of 0 leaves 0 and takes the used == 0
				// branch, giving 0.
				if (mLave > 0) {
					percentage = (int) ((mUsed * 100) / mTotal);
				} else if (mUsed == 0) {
					percentage = 0;
				} else if (mLave <= 0) {
					percentage = 100;
				}
			}

			// Overuse shows remaining as 0.0 and turns the used figure red.
			if (mLave < 0) {
				surplusTrafficTv.setText("剩余流量 0.0MB");
				useTrafficTv.setTextColor(Color.RED);
			} else {
				surplusTrafficTv.setText("剩余流量 "
						+ Tools.doubleFormatString(mLave) + "MB");
				useTrafficTv.setTextColor(Color.WHITE);
			}

			totalTrafficTv.setText("总流量 " + Tools.doubleFormatString(mTotal) + "MB");
			// Holds only the formatted number, which MyThread compares with the formatted
			// preference to detect stale text.
			useTrafficTv.setText(Tools.doubleFormatString(mUsed));
		}
		// Starts the ring stepping one percent per 50 ms up to percentage, so 30 percent takes
		// about 1.5 seconds.
		handler.postDelayed(runnableSetRoundBarLay, 50);
	}

	/**
	 * activity 按钮监听
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch opens one screen and reports a fixed statistics id. Detail and purchase
			// use the same login gate as the rectification button.
			if (v.getId() == R.id.trafficPackageBtn) {
				if (!sp.getUserID().equals("") && !sp.getMobile().equals("")
						&& sp.getAlreadyValid()) {
					Intent trafficPackageIntent = new Intent(
							TrafficActivity.this, TrafficDetailActivity.class);
					startActivity(trafficPackageIntent);
					AndroidTools.sendStaticsPoint(TrafficActivity.this,
							8001, null);
				} else if (!sp.getMobile().equals("")
						&& !sp.getPassCode().equals("")
						&& !sp.getAlreadyValid()) {
					loginDialog = new LoginDialog(TrafficActivity.this,
							R.style.loginDialog);
					loginDialog.show();
				} else {
					loginDialog = new LoginDialog(TrafficActivity.this,
							R.style.loginDialog);
					loginDialog.getWindow().setGravity(Gravity.CENTER);
					loginDialog.show();
				}
			} else if (v.getId() == R.id.trafficTopBtn) {
				Intent trafficTopIntent = new Intent(TrafficActivity.this,
						TrafficTopActivity.class);
				startActivity(trafficTopIntent);
				AndroidTools.sendStaticsPoint(TrafficActivity.this,
						8002, null);
			} else if (v.getId() == R.id.trafficBuyBtn) {
				if (!sp.getUserID().equals("") && !sp.getMobile().equals("")
						&& sp.getAlreadyValid()) {
					Intent packBuyIntent = new Intent(TrafficActivity.this,
							PackBuyActivity.class);
					startActivity(packBuyIntent);
					AndroidTools.sendStaticsPoint(TrafficActivity.this,
							8003, null);
				} else if (!sp.getMobile().equals("")
						&& !sp.getPassCode().equals("")
						&& !sp.getAlreadyValid()) {
					loginDialog = new LoginDialog(TrafficActivity.this,
							R.style.loginDialog);
					loginDialog.show();
				} else {
					loginDialog = new LoginDialog(TrafficActivity.this,
							R.style.loginDialog);
					loginDialog.getWindow().setGravity(Gravity.CENTER);
					loginDialog.show();
				}
			} else if (v.getId() == R.id.activityBtn) {
				Intent activityIntent = new Intent(TrafficActivity.this,
						MallSubjectActivity.class);
				startActivity(activityIntent);
				AndroidTools.sendStaticsPoint(TrafficActivity.this,
						8070, null);
			} else if (v.getId() == R.id.speedBtn) {
				// The speed test opens only with a network connection; otherwise a toast explains
				// that one is needed.
				if (AndroidTools.isNetworkConnected(TrafficActivity.this)) {
					Intent speedIntent = new Intent(TrafficActivity.this,
							SpeedActivity.class);
					startActivity(speedIntent);
					AndroidTools.sendStaticsPoint(TrafficActivity.this,
							8072, null);
				} else {
					showToast("请先连接你的网络.测速需要在有网络的环境下进行.");
				}
			} else if (v.getId() == R.id.open4gBtn) {
				Intent open4gIntent = new Intent(TrafficActivity.this,
						Banner4gActivity.class);
				startActivity(open4gIntent);
				AndroidTools.sendStaticsPoint(TrafficActivity.this,
						8068, null);
			}
		}
	};

	/**
	 * 自定义线程
	 */
	public class MyThread implements Runnable {
		/**
		 * Each tick sends what 1 when a label is blank or reads 0.0, and what 3 when a label
		 * differs from the preferences. It sends what 2 on every tick.
		 */
		public void run() {
			Log.e(TAG, "刷新界面");
			while (!destroyed) {
				try {
					Thread.sleep(1000);// 线程暂停1秒，单位毫秒
					// Checked again after the sleep so no message is posted once destroy has
					// begun.
					if (destroyed) break;
					String useStr = useTrafficTv.getText().toString().trim();
					String totalStr = totalTrafficTv.getText().toString()
							.trim();
					if (useStr.equals("") || useStr.equals("0.0")
							|| totalStr.equals("")
							|| totalStr.equals("0.0")) {
						Message message = new Message();
						message.what = 1;
						refreshHandler.sendMessage(message);
					} else {
						if (!sp.getUseFlow().trim().equals("") && !sp
								.getTotalFlow().trim().equals("")) {
							Log.e(TAG, "不等于0");
							String ss = ""
									+ Double.valueOf(sp.getUseFlow().trim());
							// Both the used number and the full total label are rebuilt from the
							// preferences with the same formatting fillPackageData uses. A
							// mismatch means the preferences changed since the last fill.
							if (!(useStr.trim()
									.equals(Tools.doubleFormatString(Double
											.valueOf(sp.getUseFlow().trim()))) && totalStr
									.equals("总流量 "
											+ Tools.doubleFormatString(Double
													.valueOf(sp.getTotalFlow()
															.trim())) + "MB"))) {
								Message message = new Message();
								message.what = 3;
								Log.e(TAG,
										useStr.trim() + "刷新界面,发送消息"
												+ ss.trim());
								refreshHandler.sendMessage(message);
							}
						}
					}
					// Sent on every pass, so the service check in case 2 runs about once a second.
					Message message = new Message();
					message.what = 2;
					refreshHandler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs where views may
	 * be changed.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (sp.getLogin()) {
					// The fetch is asynchronous, so this fill uses the preferences from before the
					// response. New values reach the screen on a later tick, when the label
					// comparison sees the change.
					getRemoteTraffic();
					fillPackageData();
				}
				break;
			case 2:
				// The service is started only when it is not running and a user id and mobile
				// number are stored.
				if (!AndroidTools.isServiceRunning(TrafficActivity.this,
						TrafficService.class.getName())
						&& !sp.getUserID().equals("") && !sp.getMobile().equals("")) {
					Log.e(TAG, "没开，开启服务");
					Intent sintent = new Intent(TrafficActivity.this,
							TrafficService.class);
					startService(sintent);
				}

				if (!sp.getTotalFlow().trim().equals("")
						&& !sp.getUseFlow().trim().equals("")) {
					String ss = ""
							+ Double.valueOf(sp.getTotalFlow().trim());
					String sa = ""
							+ Double.valueOf(sp.getUseFlow().trim());
					// Both flow values go through Double and back to text before comparing, so a
					// stored "500" becomes "500.0" and matches a total of "500.0". A mismatch
					// starts the service again.
					if (!(sp.getTotal().trim().equals(ss.trim()) && sp
							.getUsed().trim().equals(sa.trim()))) {
						Log.e(TAG, "数据不一致，刷新服务");
						Intent sintent = new Intent(TrafficActivity.this,
								TrafficService.class);
						startService(sintent);
					}
				}
				break;
			case 3:
				Log.e("YYYYYYYYYYYY", "why");
				if (sp.getLogin()) {
					getRemoteTraffic();
					fillPackageData();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private int curProgress = 0;
	Handler handler = new Handler();
	Runnable runnableSetRoundBarLay = new Runnable() {

		@Override
		public void run() {
			setRoundBarLay();
		}
	};

	private void setRoundBarLay() {
		// Counts from 0 up to percentage inclusive, then resets curProgress to 0 so the next fill
		// animates from the start.
		if (curProgress > percentage) {
			removeRun();
		} else {
			roundBar.setProgress(curProgress++);
			handler.postDelayed(runnableSetRoundBarLay, 50);
		}
	}

	private void removeRun() {
		curProgress = 0;
		handler.removeCallbacks(runnableSetRoundBarLay);
	}

	private void getRemoteTraffic() {
		// Uses the stored mobile number as is in the query string.
		String url = "http://query.traffic.example/querywo?m=" + sp.getMobile() + "&t=flow";
		MyLog.e(TAG, "url=" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				// no result when the request failed
				if (obj == null) {
					return;
				}
				MyLog.e(TAG, obj.toString());
				try {
					String code = obj.getString("code");
					// Only code "10000" updates the preferences. Other codes, missing keys and
					// parse errors are caught and change nothing.
					if ("10000".equals(code)) {
						JSONObject jo = new JSONObject(obj.getString("flow"));
						Log.e("GGGGGGGGGGG", obj.getString("flow"));
						double free = 0, remain = 0, used = 0, total = 0;
						// Absent or null fields default to 0. Only used and total are stored, as
						// double text such as "350.0".
						if (!jo.isNull("free"))
							free = jo.getDouble("free");
						if (!jo.isNull("remain"))
							remain = jo.getDouble("remain");
						if (!jo.isNull("used"))
							used = jo.getDouble("used");
						if (!jo.isNull("total"))
							total = jo.getDouble("total");
						Log.e("GGGGGGGGGGG", used + "");
						sp.setUseFlow(used + "");
						sp.setTotalFlow(total + "");
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 注册观察者
	 */
	private void registerRemoteTrafficObserver() {
		// The Handler is created on the main thread, so onChange runs there. Passing true also
		// reports changes to descendant URIs.
		content = new RemoteTrafficContent(new Handler());
		getContentResolver().registerContentObserver(
				RemoteTrafficColumns.Columns.CONTENT_URI, true, content);
	}

	/**
	 * 取消注册
	 */
	private void unRegisterRemoteTrafficObserver() {
		// content stays null when the user was not logged in during initView, because the observer
		// was never registered.
		if (content != null) {
			getContentResolver().unregisterContentObserver(content);
		}
	}

	/**
	 * 观察者
	 */
	private class RemoteTrafficContent extends ContentObserver {
		public RemoteTrafficContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			MyLog.e(TAG, "ReceiverContent.onChange");
			// Refills from the preferences only and makes no network request.
			if (sp.getLogin()) {
				fillPackageData();
			}
		}
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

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
		// Set first so the polling thread stops at its next check.
		destroyed = true;
		unRegisterRemoteTrafficObserver();
		super.onDestroy();
		MyLog.e(TAG, "onDestroy");
	}
}
