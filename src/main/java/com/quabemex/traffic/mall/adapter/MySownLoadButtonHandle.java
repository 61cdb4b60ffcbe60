/*
 * Drives the download button shown for each mall app entry. Each button is bound to a DownLoadInfo
 * whose state decides what bindView shows: 0 initial, 1 downloadable, 2 installed, 3 just clicked,
 * 4 downloading with progress. loadButton marks installed apps straight away and hands the rest to
 * queueJob, which looks up any existing download on a pool thread and posts the result back to the
 * calling thread. A click asks the server for a download address through getDownInfo, then down
 * enqueues the file and records the contentID-to-downloadID pair in MyDBHelper. A content observer
 * on a cursor over all downloads rebinds progress on every change until the main-activity-destroy
 * broadcast tears it down.
 */
package com.quabemex.traffic.mall.adapter;

import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.mall.bean.DownLoadInfo;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyDisplayToast;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.broadcast.MyBroadcast;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.receiver.ISystemMessageExchange;
import com.quabemex.traffic.util.receiver.SystemMessageExchangeBroadcastReciver;
import com.quabemex.traffic.view.self.MyDownloadBtnView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MySownLoadButtonHandle {
	/**
	 * Single shared instance, replaced by getInstance whenever a different Context is passed.
	 */
	private static MySownLoadButtonHandle handler;
	private final static String TAG = MySownLoadButtonHandle.class
			.getSimpleName();

	/**
	 * Maps each bound button to the contentID it currently shows. Weak keys let discarded views
	 * drop out, and the value is what queueJob's handler and every rebinding loop compare against.
	 */
	private Map<MyDownloadBtnView, String> views = Collections
			.synchronizedMap(new WeakHashMap<MyDownloadBtnView, String>());
	private Context ctx;
	/**
	 * Filled once in the constructor from packageName to versionName; a package listed twice keeps
	 * the last version seen.
	 */
	HashMap<String, String> readMap = new HashMap<String, String>(); // 已安装应用的packagename
																		// versionName
																		// 数据
	private MySharedPreferences sp = null;
	/**
	 * Label used for states 0 and 1.
	 */
	String initButtonText = "";// 初始文本信息
	private AQuery aq;
	ArrayList<Hashtable<String, String>> apps;
	private final ExecutorService pool;
	Handler msgHandler;
	private MyDBHelper db;
	private DownloadManager mDownloadManager;// 当前下载的下载管理器
	/**
	 * Cursor over all downloads, watched by mAllContentObserver. It is set to null once
	 * unRegisterAllCursor runs, after which refresh and readDownLoadInfo do nothing.
	 */
	private Cursor mAllDateSortedCursor;

	private MySownLoadButtonHandle(Context ctx,
			ArrayList<Hashtable<String, String>> appList, String text) {
		this.ctx = ctx;
		apps = appList;
		initButtonText = text;
		// 获取本地已安装的应用
		if (apps != null && apps.size() > 0) {
			for (Hashtable<String, String> ht : apps) {
				readMap.put(ht.get("packageName"), ht.get("versionName"));
			}
		}



		// Lets up to five queueJob lookups run at once.
		pool = Executors.newFixedThreadPool(5);
		// Created on the constructing thread, so the refresh runnables posted from loadData's
		// worker threads execute on that thread's looper.
		msgHandler = new Handler();
		sp = new MySharedPreferences(ctx);

		aq = new AQuery(ctx);

		db = new MyDBHelper(ctx.getContentResolver());
		mDownloadManager = new DownloadManager(ctx.getContentResolver(),
				ctx.getPackageName());
		mDownloadManager.setAccessAllDownloads(true);

		registerBroadcastReceiver();

		// The cursor is created and observed here, and it is the only source of live progress
		// updates for the buttons.
		DownloadManager.Query baseQuery = new DownloadManager.Query();
		mAllDateSortedCursor = mDownloadManager.query(baseQuery);
		mAllDateSortedCursor.registerContentObserver(mAllContentObserver);

	}

	public static MySownLoadButtonHandle getInstance(Context context,
			ArrayList<Hashtable<String, String>> appList, String text) {
		// Each time the Context differs, builds a new instance with its own pool, receiver and
		// observer. When the instance is reused, appList and text are ignored.
		if (handler == null || handler.ctx != context) {
			handler = new MySownLoadButtonHandle(context, appList, text);
		}
		return handler;
	}

	public DownLoadInfo getMyDownloadBtnViewFromCache(String contentID) {
		return null;
	}

	public void clearCache() {
	}

	/**
	 * Records the view's contentID first, so later async results and observer updates can find it.
	 * An app counts as installed only if its package is present and the server version string
	 * equals the installed versionName exactly; for example, server "2.1" against installed "2.0"
	 * falls through to the download path.
	 */
	public void loadButton(final AppInfo bean, final MyDownloadBtnView v) {
		views.put(v, bean.getContentid());
		//首先判断该应用是否已经安装
		if (readMap != null &&
			readMap.containsKey(bean.getPackageName())) {
			String v2 = bean.getVer();// 服务端返回的比较版本
			if (v2.equals(readMap.get(bean.getPackageName()))) {// 将服务端的值和找到的版本进行比较,相等视为安装
				DownLoadInfo info = new DownLoadInfo();
				info.setContentID(bean.getContentid());
				info.setPdic(bean.getPdic());
				info.setPname(bean.getPname());
				info.setLogo(bean.getLogo());
				info.setState(2);// 安装
				bindView(v, info);
				return;
			}
		}
		// getMyDownloadBtnViewFromCache returns null, so the first branch is always taken: it
		// binds state 0 and queues a lookup.
		DownLoadInfo info = getMyDownloadBtnViewFromCache(bean
				.getContentid());
		if (info == null) {
			info = new DownLoadInfo();
			info.setContentID(bean.getContentid());
			info.setPdic(bean.getPdic());
			info.setPname(bean.getPname());
			info.setLogo(bean.getLogo());
			info.setState(0);// 初始  正常
			bindView(v, info);
			queueJob(bean, v);
		} else {
			bindView(v, info);
		}
	}

	/**
	 * Must be called on a thread with a Looper, because the Handler binds to it. The handler drops
	 * the result when the view has since been bound to another contentID, so a recycled row never
	 * shows a stale app's state.
	 */
	public void queueJob(final AppInfo bean, final MyDownloadBtnView v) {
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				String tag = views.get(v);
				if (tag == null || !tag.equals(bean.getContentid())) {
				} else {
					DownLoadInfo info = (DownLoadInfo) message.obj;
					if (info != null) {
						bindView(v, info);
					}
				}
			}
		};

		pool.submit(new Runnable() {
			public void run() {

				final DownLoadInfo info = loadData(bean, v);
				Message message = Message.obtain();
				message.obj = info;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * The states are exclusive, and any value outside 0 to 4 leaves the views as they were. Only
	 * state 1 stores the info as the button tag and attaches listener, which is what makes the
	 * button clickable.
	 */
	public void bindView(MyDownloadBtnView v, DownLoadInfo info) {
		//获取显示元素
		Button myDownBtn = (Button) v.findViewById(R.id.myDownBtn);
		FrameLayout downLay = (FrameLayout) v.findViewById(R.id.downLay);
		ProgressBar downProgressBar = (ProgressBar) v
				.findViewById(R.id.downProgressBar);
		TextView downStateTxt = (TextView) v.findViewById(R.id.downStateTxt);

		int state = info.getState();
		// 0正常 1可下载 2已安装 3下载中
		if (state == 0) {// 正常
			myDownBtn.setVisibility(View.VISIBLE);
			downLay.setVisibility(View.GONE);
			myDownBtn.setTag(null);
			myDownBtn.setText(initButtonText);// 获取/下载
			myDownBtn.setOnClickListener(null);
		}

		if (state == 1) {// 可下载
			myDownBtn.setVisibility(View.VISIBLE);
			downLay.setVisibility(View.GONE);
			myDownBtn.setTag(info);
			myDownBtn.setText(initButtonText);// 获取/下载
			myDownBtn.setOnClickListener(listener);
		} else if (state == 2) {// 已安装
			myDownBtn.setVisibility(View.VISIBLE);
			downLay.setVisibility(View.GONE);
			myDownBtn.setTag(null);
			myDownBtn.setText("已安装");// 已安装
			myDownBtn.setOnClickListener(null);
		} else if (state == 3) {// 下载中--初始状态(快速点击时使用)
			myDownBtn.setVisibility(View.VISIBLE);
			downLay.setVisibility(View.GONE);
			myDownBtn.setTag(null);
			myDownBtn.setText("下载中");// 下载中
			myDownBtn.setOnClickListener(null);
		} else if (state == 4) {// 下载中
			// State 4 hides the button and shows the progress layout, filled from progressValue
			// and reason.
			myDownBtn.setVisibility(View.GONE);
			downLay.setVisibility(View.VISIBLE);
			myDownBtn.setTag(null);
			myDownBtn.setText("下载中");// 下载中
			myDownBtn.setOnClickListener(null);
			downProgressBar.setProgress(info.getProgressValue());// 下载进度
			downStateTxt.setText(info.getReason());// 下载状态
		}

		v.invalidate();
	}

	/**
	 * Maps the contentID to a stored downloadID, then reads that download's row. A row gives state
	 * 4 with progress and status text; no row, or any exception, gives state 1 so the button stays
	 * downloadable.
	 */
	public DownLoadInfo loadData(final AppInfo bean, final MyDownloadBtnView v) {

		DownLoadInfo info = new DownLoadInfo();
		try {
			info.setContentID(bean.getContentid());
			info.setPdic(bean.getPdic());
			info.setPname(bean.getPname());
			info.setLogo(bean.getLogo());

			long downloadID = db.searchDownloadIDByContentID(bean
					.getContentid());

			DownloadManager.Query baseQuery = new DownloadManager.Query().setFilterById(downloadID);
			Cursor mDateSortedCursor = mDownloadManager.query(baseQuery);
			// the shared cursor is read on the main thread, so it is requeried there
			msgHandler.post(new Runnable() {
				public void run() {
					refresh();
				}
			});

			if (mDateSortedCursor != null && mDateSortedCursor.moveToFirst()) {
				downloadID = mDateSortedCursor.getLong(mDateSortedCursor
						.getColumnIndexOrThrow("_id"));
				int status = mDateSortedCursor.getInt(mDateSortedCursor
						.getColumnIndexOrThrow("status"));
				long totalBytes = mDateSortedCursor.getLong(mDateSortedCursor
						.getColumnIndexOrThrow("total_size"));
				long currentBytes = mDateSortedCursor
						.getLong(mDateSortedCursor
								.getColumnIndexOrThrow("bytes_so_far"));

				int progressValue = getProgressValue(totalBytes, currentBytes);
				String reason = getStatusText(status, mDateSortedCursor);

				info.setState(4);
				info.setDownloadID(downloadID);
				info.setStatus(status);
				info.setCurrentBytes(currentBytes);
				info.setTotalBytes(totalBytes);
				info.setProgressValue(progressValue);
				info.setReason(reason);
			} else {
				info.setState(1);
			}
			if (mDateSortedCursor != null)
				mDateSortedCursor.close();

			return info;
		} catch (Exception e) {
			e.printStackTrace();
			info.setState(1);// 查询失败时仍可下载
			return info;
		}
	}

	/**
	 * Turns a DownloadManager status into the label shown under the progress bar. A paused
	 * download reads its reason column to tell waiting-for-Wi-Fi apart from other pauses, and an
	 * unrecognised status keeps the default label.
	 */
	private String getStatusText(final int status, final Cursor c) {
		String value = "未\t知";
		if (status == DownloadManager.STATUS_FAILED) {

			value = "下载失败";// STATUS_FAILED
		} else if (status == DownloadManager.STATUS_SUCCESSFUL) {

			value = "已  完  成";// STATUS_SUCCESSFUL
		} else if (status == DownloadManager.STATUS_PENDING) {

			value = "已入队列";// STATUS_PENDING
		} else if (status == DownloadManager.STATUS_RUNNING) {

			value = "正在下载";// STATUS_RUNNING
		} else if (status == DownloadManager.STATUS_PAUSED) {

			int reasons = c.getInt(c
					.getColumnIndexOrThrow("reason"));

			if (reasons == DownloadManager.PAUSED_QUEUED_FOR_WIFI)
				value = "已入队列";// 等待中
			else
				value = "暂\t停";// 手动暂停

		}
		return value;
	}

	/**
	 * Whole-percent progress, truncated: 500 of 2000 bytes gives 50, and 1999 of 2000 gives 99. An
	 * unknown or zero total gives 0 rather than dividing by zero.
	 */
	public int getProgressValue(long totalBytes, long currentBytes) {
		int progressValue = 0;
		if (totalBytes <= 0) {
			progressValue = 0;
		} else {
			progressValue = (int) ((currentBytes * 100) / totalBytes);
		}
		return progressValue;
	}

	/**
	 * Acts only when the tag holds a DownLoadInfo, which bindView sets for state 1. Setting state
	 * 3, rebinding the matching view and clearing the tag before the network call stops a second
	 * tap from starting another request.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				DownLoadInfo info = (DownLoadInfo) v.getTag();
				info.setState(3);// 状态设置为 下载中 防止快速点击
				for (Map.Entry<MyDownloadBtnView, String> entry : views.entrySet()) {
					if (entry.getValue().equals(info.getContentID())) {
						bindView(entry.getKey(), info);
						break;
					}
				}

				v.setTag(null);
				getDownInfo(info);
			}
		}
	};

	private MyAllContentObserver mAllContentObserver = new MyAllContentObserver();

	/**
	 * The Handler is made when the field is initialised, so onChange runs on the thread that built
	 * the instance.
	 */
	private class MyAllContentObserver extends ContentObserver {

		public MyAllContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Binds progress from the rows the cursor currently holds, then requeries it so later
			// reads see the provider's latest rows.
			MyLog.e(TAG, "MyAllContentObserver.onChange===========");
			// 刷新列表
			readDownLoadInfo();
			refresh();
		}

	}

	/**
	 * Called from the destroy broadcast; nulling the field turns later refresh and
	 * readDownLoadInfo calls into no-ops.
	 */
	private void unRegisterAllCursor() {
		MyLog.e(TAG, "unRegisterAllCursor");
		if (mAllDateSortedCursor != null) {
			mAllDateSortedCursor
					.unregisterContentObserver(mAllContentObserver);
			mAllDateSortedCursor.deactivate();
			mAllDateSortedCursor = null;

		}
	}

	private void refresh() {
		if (mAllDateSortedCursor != null)
			mAllDateSortedCursor.requery();

	}

	/**
	 * Walks every download row, maps its downloadID back to a contentID through the database, and
	 * binds a state 4 info to the first view showing that contentID. Rows whose contentID is null
	 * or matches no view are skipped, and an empty or missing cursor goes to clearCache.
	 */
	public void readDownLoadInfo() {
		MyLog.e(TAG, "readDownLoadInfo===========");
		if (mAllDateSortedCursor != null && mAllDateSortedCursor.moveToFirst()) {
			MyLog.e(TAG, "readDownLoadInfo.mAllDateSortedCursor.getCount()==========="
							+ mAllDateSortedCursor.getCount());
			do {

				DownLoadInfo info = new DownLoadInfo();

				long downloadID = mAllDateSortedCursor.getLong(mAllDateSortedCursor
						.getColumnIndexOrThrow("_id"));
				int status = mAllDateSortedCursor.getInt(mAllDateSortedCursor
						.getColumnIndexOrThrow("status"));
				long totalBytes = mAllDateSortedCursor.getLong(mAllDateSortedCursor
						.getColumnIndexOrThrow("total_size"));
				long currentBytes = mAllDateSortedCursor
						.getLong(mAllDateSortedCursor
								.getColumnIndexOrThrow("bytes_so_far"));

				int progressValue = getProgressValue(totalBytes, currentBytes);
				String reason = getStatusText(status, mAllDateSortedCursor);
				String contentID = db.searchContentIDByDownloadID(downloadID
						+ "");

				MyLog.e(TAG, "readDownLoadInfo.downloadID===========" + downloadID);
				MyLog.e(TAG, "readDownLoadInfo.status===========" + status);
				MyLog.e(TAG, "readDownLoadInfo.totalBytes===========" + totalBytes);
				MyLog.e(TAG, "readDownLoadInfo.currentBytes===========" + currentBytes);
				MyLog.e(TAG, "readDownLoadInfo.progressValue===========" + progressValue);
				MyLog.e(TAG, "readDownLoadInfo.reason===========" + reason);
				MyLog.e(TAG, "readDownLoadInfo.contentID===========" + contentID);

				info.setContentID(contentID);
				info.setState(4);
				info.setDownloadID(downloadID);
				info.setStatus(status);
				info.setCurrentBytes(currentBytes);
				info.setTotalBytes(totalBytes);
				info.setProgressValue(progressValue);
				info.setReason(reason);

				for (Map.Entry<MyDownloadBtnView, String> entry : views.entrySet()) {
					if (entry.getValue().equals(info.getContentID())) {
						bindView(entry.getKey(), info);
						break;
					}
				}
			} while (mAllDateSortedCursor.moveToNext());
		} else {
			// 结束
			MyLog.e(TAG, "readDownLoadInfo.clearCache()===========");
			clearCache();
		}

	}

	/**
	 * Requests the download address for the clicked app; each user-supplied URL parameter is
	 * percent-encoded with Uri.encode.
	 */
	public void getDownInfo(final DownLoadInfo bean) {
		String mobile = sp.getMobile();
		String userID = sp.getUserID();
		final String contentID = bean.getContentID();

		AndroidTools.sendStaticsPoint(ctx, 8011, null);

		String url = "http://mall.example/downapp?channel="
				+ "1101001" + "&pn=" + Uri.encode(mobile) + "&userid=" + Uri.encode(userID)
				+ "&contentid=" + Uri.encode(contentID);

		MyLog.e(TAG, "url=" + url);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// The callback edits the clicked info object itself and starts from state 1, so
				// every failure path rebinds a downloadable button alongside its toast.
				DownLoadInfo info = bean;
				info.setState(1);

				try {

					// Any HTTP status other than 200 counts as a failure.
					if (status.getCode() != 200) {
						msgHandler.post(new MyDisplayToast("下载失败,"
								+ bean.getPname() + "没有对应的下载地址."));
						// 下载失败
						for (Map.Entry<MyDownloadBtnView, String> entry : views
								.entrySet()) {
							if (entry.getValue().equals(contentID)) {
								bindView(entry.getKey(), info);
								break;
							}
						}
						return;
					}

					if (json != null && json.length() > 0) {

						// A missing code is treated as 1, which is a failure; only code 0 with a
						// non-empty url starts a download.
						int error_code = json.isNull("code") ? 1 : json
								.getInt("code");
						if (error_code == 0) {

							String downLoadUrl = json.isNull("url") ? ""
									: json.getString("url");

							if (downLoadUrl.equals("")) {
								msgHandler.post(new MyDisplayToast("下载失败,"
										+ bean.getPname() + "没有对应的下载地址."));
								// 下载失败
								for (Map.Entry<MyDownloadBtnView, String> entry : views
										.entrySet()) {
									if (entry.getValue().equals(contentID)) {
										bindView(entry.getKey(), info);
										break;
									}
								}
								return;
							} else {
								// The view is bound as downloading before down enqueues the file;
								// real progress values arrive afterwards through the observer.
								info.setState(4);// 下载中
								for (Map.Entry<MyDownloadBtnView, String> entry : views
										.entrySet()) {
									if (entry.getValue().equals(contentID)) {
										bindView(entry.getKey(), info);
										break;
									}
								}

								down(bean, downLoadUrl);
								return;
							}
						} else {
							msgHandler.post(new MyDisplayToast("下载失败,"
									+ bean.getPname() + "没有对应的下载地址."));
							// 下载失败
							for (Map.Entry<MyDownloadBtnView, String> entry : views
									.entrySet()) {
								if (entry.getValue().equals(contentID)) {
									bindView(entry.getKey(), info);
									break;
								}
							}
							return;
						}
					} else {
						msgHandler.post(new MyDisplayToast("下载失败,"
								+ bean.getPname() + "没有对应的下载地址."));
						// 下载失败
						for (Map.Entry<MyDownloadBtnView, String> entry : views
								.entrySet()) {
							if (entry.getValue().equals(contentID)) {
								bindView(entry.getKey(), info);
								break;
							}
						}
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
					msgHandler.post(new MyDisplayToast("下载失败,"
							+ bean.getPname() + "没有对应的下载地址."));
					// 下载失败
					for (Map.Entry<MyDownloadBtnView, String> entry : views
							.entrySet()) {
						if (entry.getValue().equals(contentID)) {
							bindView(entry.getKey(), info);
							break;
						}
					}
					return;
				}

			}
		};

		aq.ajax(url, JSONObject.class, cb);
	}

	/**
	 * Enqueues the file in the public Downloads directory, titled with the app name. It then
	 * stores the contentID-downloadID pair that loadData and readDownLoadInfo depend on, and
	 * requeries the shared cursor.
	 */
	private void down(DownLoadInfo bean, String downLoadUrl) {

		MyLog.e(TAG, "downLoadUrl=" + downLoadUrl);

		Uri srcUri = Uri.parse(downLoadUrl);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				"/");
		request.setDescription(bean.getPdic());
		request.setTitle(bean.getPname());

		long downloadID = mDownloadManager.enqueue(request);

		// db 保存 contentID downloadID
		saveDownloadLog(downloadID, downLoadUrl, bean.getContentID(),
				bean.getLogo());

		refresh();
	}

	private void saveDownloadLog(long downloadID, String downloadURL,
			String contentID, String logo) {

		db.saveDownload(contentID, downloadID + "", downloadURL, logo);
	}

	// 主界面销毁广播
	SystemMessageExchangeBroadcastReciver destroyBR = new SystemMessageExchangeBroadcastReciver(
			new ISystemMessageExchange() {

				// On the main-activity-destroy broadcast, stops observer updates by unregistering
				// and dropping the all-downloads cursor.
				@Override
				public void removeContentObserver() {
					MyLog.e(TAG, "removeContentObserver");

					clearCache();

					unRegisterAllCursor();
				}

				@Override
				public void removeBroadcastReceiver() {
					MyLog.e(TAG, "removeBroadcastReceiver");
					unRegisterBroadcastReceiver();
				}

				@Override
				public void removeThreadOrRunnable() {

				}
			});

	/**
	 * Called once from the constructor; the receiver listens only for the main-activity-destroy
	 * action.
	 */
	private void registerBroadcastReceiver() {

		MyLog.e(TAG, "registerBroadcastReceiver===========");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.MAINACTIVITYDESTROYBROADCAST);
		ctx.registerReceiver(destroyBR, intentFilter);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
	 * this must run at most once per registration.
	 */
	private void unRegisterBroadcastReceiver() {
		ctx.unregisterReceiver(destroyBR);
		
	}

}
