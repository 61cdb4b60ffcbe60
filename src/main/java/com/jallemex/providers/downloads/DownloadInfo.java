/*
 * Copies one provider row into package-visible fields when constructed. DownloadService builds it
 * from its cursor of runnable rows, and DownloadThread then updates the path, type, byte counts
 * and status in place as it works.
 */
package com.jallemex.providers.downloads;

import android.database.Cursor;

/**
 * One row of the download provider, as the service and its thread work on it.
 */
class DownloadInfo {
	long mId;
	String mUri;
	String mPackage;
	String mTitle;
	String mHint;
	String mFileName;
	String mMimeType;
	int mDestination;
	int mVisibility;
	int mStatus;
	long mTotalBytes;
	long mCurrentBytes;
	long mLastMod;

	/**
	 * Needs a cursor positioned on a row with all these columns; getColumnIndexOrThrow throws
	 * IllegalArgumentException if one is missing, so a narrower projection fails.
	 */
	DownloadInfo(Cursor c) {
		mId = c.getLong(c.getColumnIndexOrThrow(Downloads._ID));
		mUri = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_URI));
		mPackage = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_NOTIFICATION_PACKAGE));
		mTitle = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_TITLE));
		mHint = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_FILE_NAME_HINT));
		mFileName = c.getString(c.getColumnIndexOrThrow(Downloads._DATA));
		mMimeType = c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_MIME_TYPE));
		mDestination = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_DESTINATION));
		mVisibility = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_VISIBILITY));
		mStatus = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
		// -1 until the size is known, following the provider's column default.
		mTotalBytes = c.getLong(c.getColumnIndexOrThrow(Downloads.COLUMN_TOTAL_BYTES));
		mCurrentBytes = c.getLong(c.getColumnIndexOrThrow(Downloads.COLUMN_CURRENT_BYTES));
		mLastMod = c.getLong(c.getColumnIndexOrThrow(Downloads.COLUMN_LAST_MODIFICATION));
	}
}
