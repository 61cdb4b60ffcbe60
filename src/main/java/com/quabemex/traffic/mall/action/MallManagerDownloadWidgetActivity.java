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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.DownloadAdapter;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.broadcast.MyBroadcast;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.receiver.ISystemMessageExchange;
import com.quabemex.traffic.util.receiver.SystemMessageExchangeBroadcastReciver;
import com.quabemex.traffic.view.self.MySelfInfoDialog;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 下载管理
 */
public class MallManagerDownloadWidgetActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = MallManagerDownloadWidgetActivity.class.getSimpleName();

	AQuery aq;
	MyDBHelper db;

	/** 返回按钮 */
	Button backBtn;
	/** 下载列表 */
	private ListView appListView;

	/** The cursor for our DownloadManager query */
	private Cursor mDateSortedCursor;
	/** The adapter to display the results of mDateSortedCursor */
	private DownloadAdapter mDateSortedAdapter;
	/** An observer to notify us when the content of the cursor has changed */
	private MyContentObserver mContentObserver = new MyContentObserver();
	private DownloadManager mDownloadManager;

	/** The download ID shown in the active "queued" dialog */
	private Long mQueuedDownloadId = null;
	private MySelfInfoDialog mQueuedDialog;
	private int mStatusColumnId;
	private int mReasonColumnId;
	private int mIdColumnId;
	private int mLocalUriColumnId;
	private int mMediaTypeColumnId;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.mall_manager_download_widget);

		aq = new AQuery(this);
		db = new MyDBHelper(getContentResolver());

		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(unDownBtnOnClickListener);

		appListView = (ListView) findViewById(R.id.appListView);
		appListView.setOnItemClickListener(this);

		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
		mDownloadManager.setAccessAllDownloads(true);

		DownloadManager.Query baseQuery = new DownloadManager.Query();
		mDateSortedCursor = mDownloadManager.query(baseQuery);
		mDateSortedCursor.registerContentObserver(mContentObserver);

		// Column indices are looked up once and reused after every requery, which keeps the same
		// projection. getColumnIndexOrThrow throws if a column is absent.
		mStatusColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		mIdColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		mLocalUriColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
		mMediaTypeColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE);
		mReasonColumnId = mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);

		mDateSortedAdapter = new DownloadAdapter(this, mDateSortedCursor, aq);
		appListView.setAdapter(mDateSortedAdapter);

		registerBroadcastReceiver();

		if (mDateSortedCursor == null) {
			MyLog.e(TAG, "游标是空");
		}
	}

	/**
	 * 点击关闭按钮
	 */
	View.OnClickListener unDownBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MallManagerDownloadWidgetActivity.this.finish();
		}
	};
	/**
	 * destory 时 发的广播接听器.
	 */
	SystemMessageExchangeBroadcastReciver destroyBR = new SystemMessageExchangeBroadcastReciver(
			new ISystemMessageExchange() {

				// Run when the destroy broadcast arrives: change notices stop, and the cursor is
				// deactivated until a later requery.
				@Override
				public void removeThreadOrRunnable() {
					// 停止监听下载数据并释放游标
					mDateSortedCursor.unregisterContentObserver(mContentObserver);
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

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			// A Handler created here is bound to the thread building the activity, so onChange
			// runs on that thread, where the dialog and the cursor are touched.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mDateSortedCursor.isClosed()) return;// a change posted before onDestroy

			// handleDownloadsChanged moves the shared cursor and reads status from the current
			// result set; requery then reloads the rows for the list.
			handleDownloadsChanged();

			refresh();
		}
	}

	private DialogInterface.OnClickListener getDeleteClickHandler(final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteDownload(downloadId);
			}
		};
	}

	private DialogInterface.OnClickListener getPauseClickHandler(final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDownloadManager.pauseDownload(downloadId);
			}
		};
	}

	private DialogInterface.OnClickListener getResumeClickHandler(final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDownloadManager.resumeDownload(downloadId);
			}
		};
	}

	private DialogInterface.OnClickListener getRestartClickHandler(final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDownloadManager.restartDownload(downloadId);
			}
		};
	}

	/**
	 * The shared cursor may have moved since the dialog opened, so it goes back to this row
	 * before openCurrentDownload reads it.
	 */
	private DialogInterface.OnClickListener getSuccessClickHandler(final Cursor cursor, final long downloadId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (moveToDownload(downloadId)) openCurrentDownload(cursor);
			}
		};
	}

	private DialogInterface.OnClickListener getNullClickHandler() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}

	private void openCurrentDownload(final Cursor cursor) {
		// A successful download is expected to have a local URI; the value is parsed as is.
		Uri localUri = Uri.parse(cursor.getString(mLocalUriColumnId));

		// Check that the downloaded file can still be opened; a missing file
		// raises FileNotFoundException.
		try {
			// The descriptor is opened only to prove the file still exists and is closed at once.
			// A missing file shows the failed dialog instead of launching a viewer.
			getContentResolver().openFileDescriptor(localUri, "r").close();
		} catch (FileNotFoundException exc) {
			MyLog.d(TAG, "Failed to open download " + cursor.getLong(mIdColumnId), exc);
			showFailedDialog(cursor.getLong(mIdColumnId),
					getString(R.string.dialog_file_missing_body));
			return;
		} catch (IOException exc) {
			exc.printStackTrace();
		}

		Intent launchIntent = new Intent(Intent.ACTION_VIEW);
		launchIntent.setDataAndType(localUri, cursor.getString(mMediaTypeColumnId));
		// The read grant lets the receiving app open a content URI from this provider. NEW_TASK
		// starts it in its own task.
		launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(launchIntent);
		} catch (ActivityNotFoundException ex) {
			// Shown when no installed app accepts this media type.
			Toast.makeText(this, R.string.download_no_application_title,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called when someone clicks on an item in the download list.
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
			int reason = cursor.getInt(mReasonColumnId);
			// Waiting for Wi-Fi is treated like pending, so the user gets the keep-or-cancel
			// dialog rather than resume.
			if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
				// If the download is queued for lack of WIFI instead of failed
				// or manually paused, then bring up the "pending" dialog to give
				// the user the option to delete the queued download.
				showUnknownDialog(id);
			}
			else {
				showPausedDialog(id);
			}
		}
	}

	/**
	 * Message shown for a failed download, chosen by its failure reason.
	 */

	private String getErrorMessage(Cursor cursor) {
		switch (cursor.getInt(mReasonColumnId)) {
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				return "无法下载，未安装外部媒体。";
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				// The message depends on where the file was headed; see isOnExternalStorage.
				if (isOnExternalStorage(cursor)) {
					return "无法完成下载，外部存储器的空间不足。";
				}
				else {
					return "无法完成下载，内部下载存储器的空间不足";
				}
			case DownloadManager.ERROR_CANNOT_RESUME:
				return "下载中断，无法继续进行。";
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				if (isOnExternalStorage(cursor)) {
					return "无法下载，目标文件已存在。";
				}
				else {
					// An existing target outside external storage gets the generic retry-or-delete
					// text.
					return this.getUnknownErrorMessage();
				}
		}
		return this.getUnknownErrorMessage();
	}

	private String getUnknownErrorMessage() {
		return "您想要稍后重新尝试下载该文件，还是将其从队列中删除？";
	}

	/**
	 * Figure out if the data of the download specified by the current
	 * cursor pointer is on external storage.
	 *
	 * @return true if the data is on external storage, false if not
	 */
	private boolean isOnExternalStorage(Cursor cursor) {
		String localUriString = cursor.getString(mLocalUriColumnId);
		// No local file yet, or a non-file scheme such as a content URI, counts as not external.
		if (localUriString == null) {
			return false;
		}
		Uri localUri = Uri.parse(localUriString);
		if (!localUri.getScheme().equals("file")) {
			return false;
		}
		String path = localUri.getPath();
		String externalRoot = Environment.getExternalStorageDirectory().getPath();
		return path.startsWith(externalRoot);
	}

	/**
	 * 下载成功的对话框.
	 *
	 * @param downloadId
	 * @param cursor
	 */
	private void showSuccessDialog(long downloadId, Cursor cursor) {
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("下载成功");
		alertBuilder.setMessage("应用下载成功,您想现在安装还是删除记录?");
		alertBuilder.setPositiveButton("安装", getSuccessClickHandler(cursor, downloadId));
		alertBuilder.setNegativeButton("删除", getDeleteClickHandler(downloadId));
		alertBuilder.create().show();
	}

	/**
	 * 正在下载的对话框.
	 *
	 * @param downloadId
	 */
	private void showRunningDialog(long downloadId) {
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("正在下载");
		alertBuilder.setMessage("正在下载...");
		alertBuilder.setPositiveButton("暂停", getPauseClickHandler(downloadId));
		alertBuilder.setNegativeButton("取消", getDeleteClickHandler(downloadId));
		alertBuilder.create().show();
	}

	/**
	 * 下载暂停的对话框.
	 *
	 * @param downloadId
	 */
	private void showPausedDialog(long downloadId) {
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("下载暂停");
		alertBuilder.setMessage("您想要继续下载该文件，还是将其从队列中删除？");
		alertBuilder.setPositiveButton("继续", getResumeClickHandler(downloadId));
		alertBuilder.setNegativeButton("删除", getDeleteClickHandler(downloadId));
		alertBuilder.create().show();
	}

	/**
	 * 下载失败的对话框.
	 *
	 * @param downloadId
	 * @param dialogBody
	 */
	private void showFailedDialog(long downloadId, String dialogBody) {
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("下载失败");
		alertBuilder.setMessage(dialogBody);
		alertBuilder.setPositiveButton("重试", getRestartClickHandler(downloadId));
		alertBuilder.setNegativeButton("删除", getDeleteClickHandler(downloadId));
		alertBuilder.create().show();
	}

	/**
	 * 等待下载的对话框.
	 *
	 * @param downloadId
	 */
	private void showUnknownDialog(long downloadId) {
		// Recorded so handleDownloadsChanged knows which download's dialog to close when its state
		// changes.
		mQueuedDownloadId = downloadId;
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("文件尚不可用");
		alertBuilder.setMessage("该文件已加入队列，供以后下载。");
		alertBuilder.setPositiveButton("保留", getNullClickHandler());
		alertBuilder.setNegativeButton("取消", getDeleteClickHandler(downloadId));
		mQueuedDialog = alertBuilder.create();
		mQueuedDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is built over this same cursor, so the list position is also the cursor row.
		// Moving here changes the shared position that every other reader of mDateSortedCursor
		// sees.
		mDateSortedCursor.moveToPosition(position);
		handleItemClick(mDateSortedCursor);
	}

	/**
	 * Deletes a download from the DownloadManager.
	 */

	private void deleteDownload(long downloadId) {
		/**
		 * 从自己的数据库中删除.
		 */
		db.deleteByDownLoadID(String.valueOf(downloadId));

		/**
		 * 已结束且文件在外部存储上的下载,只标记为已删除.
		 */
		if (moveToDownload(downloadId)) {
			// moveToDownload has just put the shared cursor on this download's row. When the id is
			// not found, this block is skipped and remove() is used.
			int status = mDateSortedCursor.getInt(mStatusColumnId);
			boolean downloadFinished = (status == DownloadManager.STATUS_SUCCESSFUL) ||
					(status == DownloadManager.STATUS_FAILED);
			String filename = mDateSortedCursor.getString(mLocalUriColumnId);
			// Only finished downloads with a known local file qualify. Running, pending and paused
			// downloads, and files outside external storage, fall through to remove().
			if (downloadFinished && filename != null) {
				String path = Uri.parse(filename).getPath();
				String externalRoot = Environment.getExternalStorageDirectory().getPath();
				if (path.startsWith(externalRoot)) {
					mDownloadManager.markRowDeleted(downloadId);
					return;
				}
			}
		}

		/**
		 * Otherwise, ask the download manager to remove the download.
		 */
		mDownloadManager.remove(downloadId);
	}

	/**
	 * Called when the download database has changed. Closes the "queued" dialog
	 * once its download is no longer waiting for Wi-Fi.
	 */

	void handleDownloadsChanged() {
		// No queued dialog has been shown yet, so there is nothing to track.
		if (mQueuedDownloadId == null) {
			return;
		}

		if (moveToDownload(mQueuedDownloadId)) {
			// The queued dialog closes once the download has left the paused state or is paused
			// for a reason other than Wi-Fi. If the id is no longer in the cursor, the dialog
			// stays open.
			if (mDateSortedCursor.getInt(mStatusColumnId) != DownloadManager.STATUS_PAUSED ||
					!isPausedForWifi(mDateSortedCursor)) {
				mQueuedDialog.cancel();
			}
		}
	}

	/**
	 * Return true if the download is paused now...though it was queued
	 * originally. This reveals the fact that Wi-Fi is needed for the download.
	 */
	private boolean isPausedForWifi(Cursor cursor) {

		int reason = cursor.getInt(mReasonColumnId);
		return (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI);
	}

	/**
	 * Moves mDateSortedCursor to the download with the given ID.
	 *
	 * @return true if the specified download ID was found; false otherwise
	 */

	private boolean moveToDownload(long downloadId) {
		// A linear scan over the shared cursor. On a match the cursor is left on that row for the
		// caller to read; on a miss it ends past the last row, where column reads are not valid.
		for (mDateSortedCursor.moveToFirst(); !mDateSortedCursor.isAfterLast(); mDateSortedCursor
				.moveToNext()) {
			if (mDateSortedCursor.getLong(mIdColumnId) == downloadId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called when we receive word that the download database has changed. This can happen
	 * because the download service made some progress on a download.
	 */
	private void refresh() {
		mDateSortedCursor.requery();
	}

	/**
	 * 注册广播接听器.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.MAINACTIVITYDESTROYBROADCAST);
		registerReceiver(destroyBR, intentFilter);
	}

	/**
	 * 反注册广播接听器.
	 */
	private void unRegisterBroadcastReceiver() {
		if (destroyBR == null) return;// already let go
		unregisterReceiver(destroyBR);
		destroyBR = null;
	}

	@Override
	public void onStart() {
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
		// Cancelling the queued dialog keeps it from outliving the activity window.
		super.onDestroy();

		/**
		 * 取消对话框.
		 */
		if (mQueuedDialog != null)
			mQueuedDialog.cancel();
		// The main activity's destroy broadcast may not have come; closing the cursor also
		// drops its observers.
		unRegisterBroadcastReceiver();
		mDateSortedCursor.close();
	}
}
