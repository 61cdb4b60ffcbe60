/*
 * Runs one download on its own thread: it checks storage, reports running and opens the
 * connection. On a fresh start it picks a file; on a resume it appends. It then copies the body
 * and records the final status. Each provider write goes through write, which matches only a row
 * with CONTROL_RUN that is not deleted, so after a pause or removal the next write changes nothing
 * and the thread returns. finish then reconciles the row with the thread's state, and threadDone
 * frees the id in DownloadService.
 */
package com.jallemex.providers.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one download over HTTP into its file, resuming with a Range request when bytes are
 * already there. Progress goes to the provider only while the row still runs, so a pause or a
 * removal stops the transfer at the next write.
 */
class DownloadThread extends Thread {

	private static final String APK_TYPE = "application/vnd.android.package-archive";
	/** progress goes to the provider at most every half second */
	private static final long PROGRESS_INTERVAL = 500;

	private final DownloadService mService;
	private final DownloadInfo mInfo;
	private final DownloadNotificationSingle mNotifier;
	private final SystemFacade mSystemFacade;
	/**
	 * All writes target the row under all_downloads, so they are not limited to one package.
	 */
	private final Uri mRowUri;

	DownloadThread(DownloadService service, DownloadInfo info, DownloadNotificationSingle notifier, SystemFacade facade) {
		mService = service;
		mInfo = info;
		mNotifier = notifier;
		mSystemFacade = facade;
		mRowUri = ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, info.mId);
	}

	/** Writes values while the row is neither paused nor removed; false once it is. */
	private boolean write(ContentValues values) {
		// The extra selection makes the update match no row once control is paused or the row is
		// flagged; a count above 0 means the download may go on.
		return mService.getContentResolver().update(mRowUri, values, Downloads.COLUMN_CONTROL + "="
				+ Downloads.CONTROL_RUN + " AND " + Downloads.COLUMN_DELETED + "=0", null) > 0;
	}

	/**
	 * Sends the status together with both byte counts, and refreshes the notification only when
	 * the write matched, so a paused or removed download gets no new notification from here.
	 */
	private boolean setStatus(int status) {
		mInfo.mStatus = status;
		ContentValues v = new ContentValues();
		v.put(Downloads.COLUMN_STATUS, status);
		v.put(Downloads.COLUMN_CURRENT_BYTES, mInfo.mCurrentBytes);
		v.put(Downloads.COLUMN_TOTAL_BYTES, mInfo.mTotalBytes);
		boolean running = write(v);
		if (running) mNotifier.updateNotification(mInfo);
		return running;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		FileOutputStream out = null;
		try {
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				setStatus(Downloads.STATUS_DEVICE_NOT_FOUND_ERROR);
				return;
			}
			File file = mInfo.mFileName == null ? null : new File(mInfo.mFileName);
			// An existing file's length sets the resume point: 300000 bytes on disk leads to
			// "Range: bytes=300000-".
			mInfo.mCurrentBytes = file == null ? 0 : file.length();
			// Stops at once if the row was paused or flagged while it waited.
			if (!setStatus(Downloads.STATUS_RUNNING)) return;

			conn = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			boolean resuming = mInfo.mCurrentBytes > 0;
			if (resuming) conn.setRequestProperty("Range", "bytes=" + mInfo.mCurrentBytes + "-");
			int code = conn.getResponseCode();
			if (code >= 400) {
				// HTTP errors are stored as their own code, which translateStatus treats as
				// failed; a code of 600 or more is stored as STATUS_HTTP_DATA_ERROR.
				setStatus(code < 600 ? code : Downloads.STATUS_HTTP_DATA_ERROR);
				return;
			}
			// A server that ignores Range answers 200 with the whole body, which would be appended
			// after the bytes already saved, so the download is marked as unable to resume
			// instead.
			if (resuming && code != HttpURLConnection.HTTP_PARTIAL) {
				setStatus(Downloads.STATUS_CANNOT_RESUME);
				return;
			}
			if (!resuming) {
				file = chooseFile(conn);
				if (file == null) {
					setStatus(Downloads.STATUS_FILE_ALREADY_EXISTS_ERROR);
					return;
				}
				mInfo.mFileName = file.getPath();
				mInfo.mMimeType = mimeType(conn.getContentType(), file.getName());
				// getContentLength gives -1 when the length is unknown, matching the column's
				// default.
				mInfo.mTotalBytes = conn.getContentLength();
				ContentValues v = new ContentValues();
				v.put(Downloads._DATA, mInfo.mFileName);
				v.put(Downloads.COLUMN_MIME_TYPE, mInfo.mMimeType);
				v.put(Downloads.COLUMN_TOTAL_BYTES, mInfo.mTotalBytes);
				// Saves path, type and size before writing any byte, so a restart or resume can
				// find the file; a failed write means the row was paused or removed.
				if (!write(v)) return;
			}

			InputStream in = conn.getInputStream();
			// Appends when resuming and truncates otherwise.
			out = new FileOutputStream(file, resuming);
			byte[] buffer = new byte[8192];
			long reported = System.currentTimeMillis();
			int n;
			while ((n = in.read(buffer)) != -1) {
				try {
					out.write(buffer, 0, n);
				} catch (IOException e) {
					setStatus(Downloads.STATUS_INSUFFICIENT_SPACE_ERROR);
					return;
				}
				mInfo.mCurrentBytes += n;
				// Progress is written at most once per PROGRESS_INTERVAL ms, and that write is
				// also where a pause or removal is noticed.
				if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
					reported = System.currentTimeMillis();
					if (!setStatus(Downloads.STATUS_RUNNING)) return;
				}
			}
			out.close();
			out = null;
			// The count of bytes read becomes the total, so a download of unknown size ends with a
			// real size.
			mInfo.mTotalBytes = mInfo.mCurrentBytes;
			setStatus(Downloads.STATUS_SUCCESS);
		} catch (IOException e) {
			// Connection and read errors become waiting-for-network when no network is active, a
			// status DownloadService picks up again on its next start; otherwise they become an
			// HTTP data error.
			setStatus(isConnected() ? Downloads.STATUS_HTTP_DATA_ERROR : Downloads.STATUS_WAITING_FOR_NETWORK);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) conn.disconnect();
			// finish runs on every exit path, before the service is told, so a removal during the
			// transfer still deletes the partial file.
			finish();
			mService.threadDone(mInfo.mId);
		}
	}

	/** A removed download loses its file and notification; a paused one shows its new state. */
	private void finish() {
		// Reads the row only while it is not flagged deleted; no result means the row was removed
		// or flagged.
		Cursor c = mService.getContentResolver().query(mRowUri, new String[] { Downloads.COLUMN_STATUS },
				Downloads.COLUMN_DELETED + "=0", null, null);
		if (c == null) return;
		if (c.moveToFirst()) {
			// A different status means the row was changed elsewhere, such as a pause setting 193,
			// so the notification is redrawn with that status.
			if (c.getInt(0) != mInfo.mStatus) {
				mInfo.mStatus = c.getInt(0);
				mNotifier.updateNotification(mInfo);
			}
		} else {
			// With no visible row, deletes the file this thread wrote and cancels its
			// notification.
			if (mInfo.mFileName != null) new File(mInfo.mFileName).delete();
			mSystemFacade.cancelNotification(mInfo.mId);
		}
		c.close();
	}

	/**
	 * The file to write: the hint itself, or, when the hint is a folder, a new file in it named
	 * after Content-Disposition or the URL's last segment. Null when the hinted file exists.
	 */
	private File chooseFile(HttpURLConnection conn) {
		// The hint is a file: URI, and its path gives the target.
		File hint = new File(Uri.parse(mInfo.mHint).getPath());
		// A hint without a trailing slash that isn't an existing folder is taken as the exact
		// file, and an existing file there is never overwritten.
		if (!mInfo.mHint.endsWith("/") && !hint.isDirectory()) {
			hint.getParentFile().mkdirs();
			return hint.exists() ? null : hint;
		}
		hint.mkdirs();
		String name = null;
		String disposition = conn.getHeaderField("Content-Disposition");
		if (disposition != null && disposition.contains("filename=")) {
			// Takes everything after "filename=", drops quotes and trims: attachment; filename="a
			// b.apk" gives "a b.apk".
			name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
		}
		if (name == null || name.length() == 0) name = Uri.parse(mInfo.mUri).getLastPathSegment();
		if (name == null || name.length() == 0) name = "download";
		// Keeps only the last path element, so a name with slashes stays inside the folder.
		name = new File(name).getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(hint, name);
		// Adds a counter before the extension until the name is free: app.apk, then app-1.apk,
		// then app-2.apk. A name like ".hidden" has its dot at 0 and gets the counter at the end.
		for (int i = 1; file.exists(); i++) file = new File(hint, base + "-" + i + ext);
		return file;
	}

	private static String mimeType(String contentType, String fileName) {
		// A specific Content-Type wins, minus its parameters, so "application/json; charset=utf-8"
		// gives "application/json"; octet-stream and text/plain fall back to the extension.
		if (contentType != null && !contentType.startsWith("application/octet-stream") && !contentType.startsWith("text/plain")) {
			return contentType.split(";")[0].trim();
		}
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// Fills in the APK type when the extension table has no entry for apk.
		if (type == null && ext.equals("apk")) type = APK_TYPE;
		// With no match by extension, the header value is kept, and it may be null.
		return type != null ? type : contentType;
	}

	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
