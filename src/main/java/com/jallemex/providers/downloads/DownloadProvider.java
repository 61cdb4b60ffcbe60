/*
 * Keeps download rows in one SQLite table and serves them through the ContentProvider calls. where
 * and args build matching conditions in the same order: an id placeholder, then a package
 * placeholder for my_downloads, then the caller's selection, so the two must change together.
 * Insert forces the pending status and a modification time, update adds the time, and either may
 * start DownloadService. Delete removes the files of rows still shown before it removes the rows.
 */
package com.jallemex.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stores the download queue. content://AUTHORITY/my_downloads holds this package's downloads,
 * all_downloads every download; either takes /id. Each write notifies both, and a download
 * that is queued or set back to pending starts DownloadService.
 */
public class DownloadProvider extends ContentProvider {

	private static final String TABLE = "downloads";
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// The database is at version 1 and onUpgrade is empty, so raising the version leaves the
		// existing table as it is.
		mHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// control defaults to CONTROL_RUN (0), total_bytes to -1 and deleted to 0, so rows
				// inserted without these values are runnable, unsized and visible.
				db.execSQL("CREATE TABLE " + TABLE + " (" + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Downloads.COLUMN_URI + " TEXT, " + Downloads.COLUMN_NOTIFICATION_PACKAGE + " TEXT, "
						+ Downloads.COLUMN_TITLE + " TEXT, " + Downloads.COLUMN_DESCRIPTION + " TEXT, "
						+ Downloads.COLUMN_DESTINATION + " INTEGER, " + Downloads.COLUMN_FILE_NAME_HINT + " TEXT, "
						+ Downloads._DATA + " TEXT, " + Downloads.COLUMN_MIME_TYPE + " TEXT, "
						+ Downloads.COLUMN_VISIBILITY + " INTEGER, " + Downloads.COLUMN_CONTROL + " INTEGER DEFAULT 0, "
						+ Downloads.COLUMN_STATUS + " INTEGER, " + Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1, "
						+ Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, " + Downloads.COLUMN_LAST_MODIFICATION
						+ " INTEGER, " + Downloads.COLUMN_DELETED + " INTEGER DEFAULT 0);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The selection for a URI: its id if it has one, and this package's rows for my_downloads. */
	private String where(Uri uri, String selection) {
		StringBuilder sb = new StringBuilder();
		// Any second path segment is read as the id, so /all_downloads/7 adds _id=?.
		if (uri.getPathSegments().size() > 1) sb.append(Downloads._ID).append("=?");
		if (uri.getPathSegments().get(0).equals("my_downloads")) {
			if (sb.length() > 0) sb.append(" AND ");
			sb.append(Downloads.COLUMN_NOTIFICATION_PACKAGE).append("=?");
		}
		if (selection != null) {
			if (sb.length() > 0) sb.append(" AND ");
			// Parentheses keep an OR inside the caller's selection from escaping the id and
			// package conditions.
			sb.append('(').append(selection).append(')');
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/** The values for where(): the URI's id and package first, then the caller's. */
	private String[] args(Uri uri, String[] selectionArgs) {
		ArrayList<String> args = new ArrayList<String>();
		if (uri.getPathSegments().size() > 1) args.add(String.valueOf(ContentUris.parseId(uri)));
		// Uses this provider's own package name. For /my_downloads/7 with selection "status=?" and
		// args {"190"}, the result is {"7", own package, "190"}.
		if (uri.getPathSegments().get(0).equals("my_downloads")) args.add(getContext().getPackageName());
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[args.size()]);
	}

	private void notifyChanged() {
		// Both URIs are notified because a row can appear under each of them, so cursors
		// registered on either one are refreshed.
		getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(Downloads.ALL_DOWNLOADS_CONTENT_URI, null);
	}

	private void startService() {
		Context c = getContext();
		c.startService(new Intent(c, DownloadService.class));
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/download";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
		// Registers the cursor on the URI that was asked for, which notifyChanged reaches through
		// either base URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copies the caller's values so that forcing status and time leaves the caller's object
		// unchanged; any status the caller sent is replaced by pending. The target URI is not
		// used, and the returned URI is always under all_downloads.
		ContentValues v = new ContentValues(values);
		v.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		v.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		long id = mHelper.getWritableDatabase().insert(TABLE, null, v);
		notifyChanged();
		startService();
		return ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues v = new ContentValues(values);
		v.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		// where()/args() limit the update, so a my_downloads URI only changes this package's rows.
		int count = mHelper.getWritableDatabase().update(TABLE, v, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			notifyChanged();
			Integer status = values.getAsInteger(Downloads.COLUMN_STATUS);
			// Starts the service only when a write sets pending and matches a row;
			// DownloadThread's writes carry running or final statuses and don't start it.
			if (status != null && status == Downloads.STATUS_PENDING) startService();
		}
		return count;
	}

	/** Rows still shown lose their file too; rows already marked deleted keep it. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = where(uri, selection);
		String[] args = args(uri, selectionArgs);
		// Collects the file paths first, since they can't be read once the rows are gone. Rows
		// flagged deleted are left out, so files kept by markRowDeleted survive when
		// DownloadService later purges those rows.
		Cursor c = db.query(TABLE, new String[] { Downloads._DATA }, where == null ? Downloads.COLUMN_DELETED + "=0"
				: where + " AND " + Downloads.COLUMN_DELETED + "=0", args, null, null, null);
		while (c.moveToNext()) {
			if (c.getString(0) != null) new File(c.getString(0)).delete();
		}
		c.close();
		int count = db.delete(TABLE, where, args);
		if (count > 0) notifyChanged();
		return count;
	}
}
