/*
 * Shows the app's downloads from a DownloadManager cursor and lets the user act on one row through
 * a dialog. onCreate opens one shared cursor over all downloads, caches its column indexes and
 * gives it to a DownloadAdapter. A list click moves that cursor to the row, and handleItemClick
 * picks a dialog by status; the dialog buttons pause, resume, restart, delete or open the download
 * by id. A ContentObserver requeries on change, swaps between the list and the empty-state button,
 * and closes the Wi-Fi queue dialog when it no longer applies. Teardown runs from the main
 * activity's destroy broadcast or from onDestroy, whichever comes first.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.DownloadAdapter;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.broadcast.MyBroadcast;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.receiver.ISystemMessageExchange;
import com.quabemex.traffic.util.receiver.SystemMessageExchangeBroadcastReciver;
import com.quabemex.traffic.view.self.MySelfInfoDialog;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Must run nested two levels deep: dialogs are built on the grandparent activity, and the
 * empty-state button casts that grandparent to MallActivity.
 */
public class MallManagerDownloadActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = MallManagerDownloadActivity.class
			.getSimpleName();

	private DownloadManager mDownloadManager;
	/**
	 * Column indexes are read once in onCreate and reused after every requery, which reruns the
	 * same query and so keeps the same columns.
	 */
	private int mStatusColumnId;
	private int mIdColumnId;
	private int mLocalUriColumnId;
	private int mMediaTypeColumnId;
	private int mReasonColumnId;
	/**
	 * 排队等待中的下载ID，下载状态变化后用来关闭对应的"文件尚不可用"对话框
	 */
	private Long mQueuedDownloadId = null;
	/**
	 * Set by showUnknownDialog; handleDownloadsChanged may cancel it, and onDestroy cancels it if
	 * it was ever created.
	 */
	private MySelfInfoDialog mQueuedDialog;

	ImageButton unDownBtn;

	private ListView appListView;
	/**
	 * Shown only when the cursor has no rows; a grandparent that is not a MallActivity here throws
	 * ClassCastException.
	 */
	View.OnClickListener unDownBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 调用父Activity的方法，显示首页
			((MallActivity) MallManagerDownloadActivity.this.getParent()
					.getParent()).switchActivity(0);

			AndroidTools.sendStaticsPoint(MallManagerDownloadActivity.this,
					8027, null);

		}
	};

	private Cursor mDateSortedCursor;
	private DownloadAdapter mDateSortedAdapter;

	/**
	 * Created with the activity, so its Handler is bound to the thread that builds the activity
	 * and onChange is delivered there.
	 */
	private MyContentObserver mContentObserver = new MyContentObserver();
	MyDBHelper db;
	AQuery aq;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.mall_manager_download);
		aq = new AQuery(this);

		db = new MyDBHelper(getContentResolver());

		unDownBtn = (ImageButton) findViewById(R.id.unDownBtn);
		unDownBtn.setOnClickListener(unDownBtnOnClickListener);

		appListView = (ListView) findViewById(R.id.appListView);
		appListView.setOnItemClickListener(this);

		mDownloadManager = new DownloadManager(getContentResolver(),
				getPackageName());
		mDownloadManager.setAccessAllDownloads(true);

		// An empty Query sets no filter, so the cursor holds every row this manager returns.
		DownloadManager.Query baseQuery = new DownloadManager.Query();
		mDateSortedCursor = mDownloadManager.query(baseQuery);
		// Registered before the adapter is attached so that any later change triggers a requery
		// and a refresh of the visible list.
		mDateSortedCursor.registerContentObserver(mContentObserver);

		// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so onCreate
		// fails at once instead of reading wrong columns later.
		mStatusColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		mIdColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		mLocalUriColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
		mMediaTypeColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE);
		mReasonColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);

		// The adapter shares this cursor object, so its position is not stable between calls;
		// every action below repositions it first.
		mDateSortedAdapter = new DownloadAdapter(this, mDateSortedCursor, aq);
		appListView.setAdapter(mDateSortedAdapter);
		registerBroadcastReceiver();
		if (mDateSortedCursor == null)
			MyLog.e(TAG, "游标是空");

		chooseListToShow();
	}

	/**
	 * Hides the list first, then shows exactly one of list or button: with 0 rows the button shows
	 * and the list stays gone, with 3 rows the list shows.
	 */
	private void chooseListToShow() {
		appListView.setVisibility(View.GONE);
		if (mDateSortedCursor == null || mDateSortedCursor.getCount() == 0) {
			unDownBtn.setVisibility(View.VISIBLE);
		} else {
			unDownBtn.setVisibility(View.GONE);
			appListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handlers capture the download id rather than a list position, since rows can shift after a
	 * requery while the dialog is open.
	 */
	private DialogInterface.OnClickListener getDeleteClickHandler(
			final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				deleteDownload(downloadId);
			}
		};
	}

	private DialogInterface.OnClickListener getPauseClickHandler(
			final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mDownloadManager.pauseDownload(downloadId);
			}
		};
	}

	private DialogInterface.OnClickListener getResumeClickHandler(
			final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mDownloadManager.resumeDownload(downloadId);
			}
		};
	}

	private DialogInterface.OnClickListener getRestartClickHandler(
			final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mDownloadManager.restartDownload(downloadId);
			}
		};
	}

	/**
	 * The cursor passed in is the shared cursor, which is why the existing row lookup by id must
	 * run before reading it.
	 */
	private DialogInterface.OnClickListener getSuccessClickHandler(
			final Cursor cursor, final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The shared cursor may have moved since the dialog opened; go back to this row.
				if (moveToDownload(downloadId)) openCurrentDownload(cursor);
			}
		};
	}

	/**
	 * Used by the keep button of the queue dialog: it only dismisses and leaves the download as it
	 * is.
	 */
	private DialogInterface.OnClickListener getNullClickHandler() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * Open the download that the cursor is pointing to, if any.
	 */
	private void openCurrentDownload(Cursor cursor) {
		// Reads the local URI from the current row, so the caller must have positioned the cursor
		// on the wanted download.
		String localUri = cursor.getString(mLocalUriColumnId);
		Uri localUriU = Uri.parse(localUri);
		try {
			// The descriptor is opened and closed at once, only as a check that the file is still
			// readable before launching a viewer.
			ParcelFileDescriptor pfd = getContentResolver()
					.openFileDescriptor(localUriU, "r");
			pfd.close();
		} catch (FileNotFoundException exc) {
			MyLog.d(TAG,
					"Failed to open download "
							+ cursor.getLong(mIdColumnId), exc);
			// A missing file turns into the failed dialog, offering restart or delete, and the
			// viewer is never started.
			showFailedDialog(cursor.getLong(mIdColumnId),
					getString(R.string.dialog_file_missing_body));
			return;
		} catch (IOException exc) {
			exc.printStackTrace();
		}

		// The media type from the row lets the system choose a matching app; the read-grant flag
		// lets that app open a content URI.
		Intent activityIntent = new Intent(Intent.ACTION_VIEW);
		activityIntent.setDataAndType(localUriU,
				cursor.getString(mMediaTypeColumnId));
		activityIntent
				.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(activityIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.download_no_application_title,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pending downloads and those paused while queued for Wi-Fi both get the queue dialog; a
	 * status not listed here shows nothing.
	 */
	private void handleItemClick(Cursor cursor) {
		long id = cursor.getInt(mIdColumnId);
		int status = cursor.getInt(mStatusColumnId);
		if (status == DownloadManager.STATUS_FAILED) {
			showFailedDialog(id, getErrorMessage(cursor));
		} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
			showSuccessDialog(id, cursor);
		} else if (status == DownloadManager.STATUS_PENDING) {
			showUnknownDialog(id);
		} else if (status == DownloadManager.STATUS_RUNNING) {
			showRunningDialog(id);
		} else if (status == DownloadManager.STATUS_PAUSED) {
			// For paused rows the reason column holds the pause reason; for failed rows
			// getErrorMessage reads the same column as an error code.
			int pausedReason = cursor.getInt(mReasonColumnId);
			if (pausedReason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
				showUnknownDialog(id);
			} else {
				showPausedDialog(id);
			}
		}
	}

	/**
	 * Maps the failure reason to a message; codes not handled below, and an existing-file error
	 * off external storage, fall back to the generic retry-or-delete text.
	 */
	private String getErrorMessage(Cursor cursor) {
		int errorCode = cursor.getInt(mReasonColumnId);
		String errorMsg = null;
		switch (errorCode) {
		case DownloadManager.ERROR_CANNOT_RESUME:
			errorMsg = "下载中断，无法继续进行。";
			break;

		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			errorMsg = "无法下载，未安装外部媒体。";
			break;

		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			errorMsg = isOnExternalStorage(cursor) ? "无法下载，目标文件已存在。"
					: getUnknownErrorMessage();
			break;

		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			errorMsg = isOnExternalStorage(cursor) ? "无法完成下载，外部存储器的空间不足。"
					: "无法完成下载，内部下载存储器的空间不足";
			break;

		default:
			errorMsg = getUnknownErrorMessage();
		}
		return errorMsg;
	}

	private String getUnknownErrorMessage() {
		return "您想要稍后重新尝试下载该文件，还是将其从队列中删除？";
	}

	private boolean isOnExternalStorage(Cursor c) {
		boolean isOnExternalStorage = false;
		String localUriString = c.getString(mLocalUriColumnId);
		if (localUriString != null) {
			Uri localUri = Uri.parse(localUriString);
			if (localUri.getScheme().equals("file")) {
				String path = localUri.getPath();
				String externalRoot = Environment.getExternalStorageDirectory()
						.getPath();
				isOnExternalStorage = path.startsWith(externalRoot);
			}
		}
		return isOnExternalStorage;
	}

	/**
	 * 下载成功后显示，提示安装，或者删除
	 * 
	 * @param downLoadID
	 * @param cursor
	 */
	private void showSuccessDialog(final long downLoadID, final Cursor cursor) {
		// Built on the grandparent activity like every dialog here; the install button reopens the
		// row by id before opening the file.
		MySelfInfoDialog.Builder builder = new MySelfInfoDialog.Builder(getParent().getParent());
		builder.setTitle("下载成功");
		builder.setMessage("应用下载成功,您想现在安装还是删除记录?");

		builder.setPositiveButton("安装", getSuccessClickHandler(cursor, downLoadID));
		builder.setNegativeButton("删除", getDeleteClickHandler(downLoadID));

		builder.create().show();
	}

	private void showRunningDialog(long downLoadID) {
		MySelfInfoDialog.Builder builder = new MySelfInfoDialog.Builder(getParent().getParent());
		builder.setTitle("正在下载");

		builder.setMessage("正在下载...");

		// Cancel deletes the download through the same path as the delete buttons of the other
		// dialogs.
		builder.setPositiveButton("暂停", getPauseClickHandler(downLoadID));
		builder.setNegativeButton("取消", getDeleteClickHandler(downLoadID));
		builder.create().show();
	}

	private void showPausedDialog(long downLoadID) {
		MySelfInfoDialog.Builder builder = new MySelfInfoDialog.Builder(getParent().getParent());
		builder.setTitle("下载暂停");

		String msg = "您想要继续下载该文件，还是将其从队列中删除？";
		builder.setMessage(msg);

		builder.setPositiveButton("继续", getResumeClickHandler(downLoadID));
		builder.setNegativeButton("删除", getDeleteClickHandler(downLoadID));
		builder.create().show();
	}

	private void showFailedDialog(final long downLoadID, final String dialogBody) {
		MySelfInfoDialog.Builder builder = new MySelfInfoDialog.Builder(getParent().getParent());
		builder.setTitle("下载失败");

		builder.setMessage(dialogBody);

		// Retry calls restartDownload on the same id; the body text comes from the caller, either
		// a reason message or the missing-file text.
		builder.setPositiveButton("重试", getRestartClickHandler(downLoadID));
		builder.setNegativeButton("删除", getDeleteClickHandler(downLoadID));
		builder.create().show();
	}

	private void showUnknownDialog(final long downLoadID) {
		// Remembered so handleDownloadsChanged can find this row after each requery and close the
		// dialog when the wait ends.
		mQueuedDownloadId = downLoadID;
		MySelfInfoDialog.Builder builder = new MySelfInfoDialog.Builder(getParent().getParent());
		builder.setTitle("文件尚不可用");

		String msg = "该文件已加入队列，供以后下载。";
		builder.setMessage(msg);

		builder.setPositiveButton("保留", getNullClickHandler());
		builder.setNegativeButton("取消", getDeleteClickHandler(downLoadID));
		mQueuedDialog = builder.create();
		mQueuedDialog.show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position is used directly as the cursor row, matching the adapter built on this
		// same cursor.
		mDateSortedCursor.moveToPosition(position);
		handleItemClick(mDateSortedCursor);
	}

	private void deleteDownload(final long downLoadID) {

		/**
		 * 删除数据库中的数据
		 */
		db.deleteByDownLoadID(downLoadID + "");

		// The row is looked up first because the file may be kept only for finished or failed
		// downloads; a row that is not found goes straight to remove.
		if (moveToDownload(downLoadID)) {
			int status = mDateSortedCursor.getInt(mStatusColumnId);
			boolean canDeleteFiles = (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED);
			String localUri = mDateSortedCursor.getString(mLocalUriColumnId);
			if (canDeleteFiles && localUri != null) {
				String path = Uri.parse(localUri).getPath();

				String externalRoot = Environment
						.getExternalStorageDirectory().getPath();
				// Example: a successful download at /mnt/sdcard/x.apk is only marked deleted and
				// returns early, while a running download falls through to remove.
				if (path.startsWith(externalRoot)) {
					mDownloadManager.markRowDeleted(downLoadID);
					return;
				}
			}
		}

		mDownloadManager.remove(downLoadID);
	}

	/**
	 * 排队中的下载不再等待WiFi时，关闭"文件尚不可用"对话框
	 */
	void handleDownloadsChanged() {
		// Nothing is waiting, so changes need no dialog handling.
		if (mQueuedDownloadId == null) {
			return;
		}

		if (moveToDownload(mQueuedDownloadId)) {
			int status = mDateSortedCursor.getInt(mStatusColumnId);
			// Closes the dialog once the download is no longer paused, or is paused for a reason
			// other than Wi-Fi; e.g. queued for Wi-Fi then running closes it.
			if (status != DownloadManager.STATUS_PAUSED
					|| !isPausedForWifi(mDateSortedCursor)) {
				mQueuedDialog.cancel();
			}
		}
	}

	private boolean isPausedForWifi(Cursor cursor) {
		return cursor.getInt(mReasonColumnId) == DownloadManager.PAUSED_QUEUED_FOR_WIFI;
	}

	/**
	 * Move to download with the given ID. If it's not there, the cursor ends
	 * after the last item.
	 * 
	 * @return whether the download was found
	 */
	private boolean moveToDownload(long downLoadID) {
		// Linear scan from the first row that leaves the cursor on the match, so callers read that
		// row right after; n rows cost up to n steps.
		mDateSortedCursor.moveToFirst();
		while (!mDateSortedCursor.isAfterLast()) {
			if (mDateSortedCursor.getLong(mIdColumnId) == downLoadID) {
				return true;
			}
			mDateSortedCursor.moveToNext();
		}
		return false;
	}

	/**
	 * 刷新游标
	 */
	private void refresh() {
		// Requery keeps the same cursor object, so the adapter and cached column indexes stay
		// valid without rebinding.
		mDateSortedCursor.requery();
	}

	private class MyContentObserver extends ContentObserver {

		public MyContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mDateSortedCursor.isClosed()) return;// a change posted before onDestroy
			// The requery comes first, so these two see the rows as they are now.
			refresh();
			// Runs after the requery so the empty check sees the current row count.
			chooseListToShow();
			handleDownloadsChanged();
		}

	}

	/**
	 * On the main activity's destroy broadcast this unregisters the observer, deactivates the
	 * cursor and unregisters itself; the cursor is still closed later in onDestroy.
	 */
	SystemMessageExchangeBroadcastReciver destroyBR = new SystemMessageExchangeBroadcastReciver(
			new ISystemMessageExchange() {

				@Override
				public void removeThreadOrRunnable() {
					mDateSortedCursor
							.unregisterContentObserver(mContentObserver);
					mDateSortedCursor.deactivate();
				}

				@Override
				public void removeContentObserver() {

				}

				@Override
				public void removeBroadcastReceiver() {
					unRegisterBroadcastReceiver();
				}
			});

	/**
	 * 注册广播接收器
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.MAINACTIVITYDESTROYBROADCAST);

		registerReceiver(destroyBR, intentFilter);
	}

	/**
	 * 取消注册广播接收器
	 */
	private void unRegisterBroadcastReceiver() {
		// The null guard lets both the destroy broadcast and onDestroy call this; without it the
		// second unregisterReceiver would throw IllegalArgumentException.
		if (destroyBR == null) return;// already let go
		unregisterReceiver(destroyBR);
		destroyBR = null;
	}

	@Override
	public void onStart() {
		// The lifecycle methods from here on only log before calling the superclass.
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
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

		// Only the queue dialog is tracked, so it is the only one closed here when the activity is
		// destroyed.
		if (mQueuedDialog != null) {
			mQueuedDialog.cancel();
		}
		// The main activity's destroy broadcast may not have come; closing the cursor also
		// drops its observers.
		unRegisterBroadcastReceiver();
		// Closed last, after the receiver is gone, so no broadcast path can use the cursor
		// afterwards.
		mDateSortedCursor.close();
	}

}
