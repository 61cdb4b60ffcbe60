package com.jallemex.providers.downloads;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs the queue: on each start it drops the rows marked deleted and starts a DownloadThread for
 * every download that is pending, running or waiting for the network and not already being
 * fetched. It stops itself when no thread is left.
 */
public class DownloadService extends Service {

	private final Set<Long> mActive = new HashSet<Long>();
	private DownloadNotificationSingle mNotifier;
	private SystemFacade mSystemFacade;

	@Override
	public void onCreate() {
		super.onCreate();
		mSystemFacade = new SystemFacade(this);
		mNotifier = new DownloadNotificationSingle(this, mSystemFacade);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateFromProvider();
		return START_NOT_STICKY;
	}

	private synchronized void updateFromProvider() {
		getContentResolver().delete(Downloads.ALL_DOWNLOADS_CONTENT_URI, Downloads.COLUMN_DELETED + "=1", null);
		Cursor c = getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null,
				Downloads.COLUMN_CONTROL + "=? AND " + Downloads.COLUMN_STATUS + " IN (?,?,?)",
				new String[] { "" + Downloads.CONTROL_RUN, "" + Downloads.STATUS_PENDING, "" + Downloads.STATUS_RUNNING,
						"" + Downloads.STATUS_WAITING_FOR_NETWORK }, null);
		while (c.moveToNext()) {
			DownloadInfo info = new DownloadInfo(c);
			if (mActive.add(info.mId)) {
				new DownloadThread(this, info, mNotifier, mSystemFacade).start();
			}
		}
		c.close();
		if (mActive.isEmpty()) stopSelf();
	}

	synchronized void threadDone(long id) {
		mActive.remove(id);
		if (mActive.isEmpty()) stopSelf();
	}
}
