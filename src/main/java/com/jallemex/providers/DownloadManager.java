/*
 * Builds download requests, stores them as rows through the download provider, and reads them back
 * through a cursor that renames columns and maps internal status codes to public ones. Request
 * checks and collects the URL, destination and labels, and enqueue turns it into provider values.
 * Query filters by id and runs against mBaseUri, which setAccessAllDownloads switches between this
 * package's rows and all rows. The pause, resume, restart and mark-deleted calls each go through
 * update, which sends one provider update per id and adds up the counts.
 */
package com.jallemex.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;

import com.jallemex.providers.downloads.Downloads;

import java.io.File;

/**
 * The app's download manager: queues HTTP downloads in the download provider, where
 * DownloadService fetches them, and gives a live cursor over them with public status codes.
 */
public class DownloadManager {

	/**
	 * Public column names served by the cursor from query(); CursorTranslator maps each one to a
	 * provider column, and status and reason are both read from the provider's status column.
	 */
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_MEDIA_TYPE = "media_type";
	public final static String COLUMN_TOTAL_SIZE_BYTES = "total_size";
	public final static String COLUMN_LOCAL_URI = "local_uri";
	public final static String COLUMN_STATUS = "status";
	public final static String COLUMN_REASON = "reason";
	public final static String COLUMN_BYTES_SO_FAR = "bytes_so_far";

	/**
	 * Each status is a single bit, so a caller can test a status against several of them with a
	 * mask; translateStatus returns exactly one of them.
	 */
	public final static int STATUS_PENDING = 1 << 0;
	public final static int STATUS_RUNNING = 1 << 1;
	public final static int STATUS_PAUSED = 1 << 2;
	public final static int STATUS_SUCCESSFUL = 1 << 3;
	public final static int STATUS_FAILED = 1 << 4;

	/**
	 * Reasons for STATUS_FAILED rows. An HTTP error code from 400 to 599 with no constant here is
	 * reported as it is, and values of 1000 and up lie outside that range, so the two kinds can't
	 * collide.
	 */
	public final static int ERROR_UNKNOWN = 1000;
	public final static int ERROR_HTTP_DATA_ERROR = 1004;
	public final static int ERROR_INSUFFICIENT_SPACE = 1006;
	public final static int ERROR_DEVICE_NOT_FOUND = 1007;
	public final static int ERROR_CANNOT_RESUME = 1008;
	public final static int ERROR_FILE_ALREADY_EXISTS = 1009;

	/**
	 * Reasons for STATUS_PAUSED rows: translateReason gives PAUSED_WAITING_FOR_NETWORK for
	 * internal status 195 and PAUSED_UNKNOWN for any other paused status.
	 */
	public final static int PAUSED_WAITING_FOR_NETWORK = 2;
	public final static int PAUSED_QUEUED_FOR_WIFI = 3;
	public final static int PAUSED_UNKNOWN = 4;

	private final ContentResolver mResolver;
	private final String mPackageName;
	/**
	 * Used for queries, restarts, removals and updates; enqueue doesn't use it and inserts through
	 * CONTENT_URI.
	 */
	private Uri mBaseUri = Downloads.CONTENT_URI;

	/**
	 * packageName is written into each queued row as its notification package.
	 */
	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	/** true: queries cover every download, not only this package's */
	public void setAccessAllDownloads(boolean accessAllDownloads) {
		mBaseUri = accessAllDownloads ? Downloads.ALL_DOWNLOADS_CONTENT_URI : Downloads.CONTENT_URI;
	}

	/**
	 * Describes one download before it is queued; the setters return this so calls can be chained,
	 * and nothing is stored until enqueue turns it into ContentValues.
	 */
	public static class Request {
		private final Uri mUri;
		private Uri mDestinationUri;
		private CharSequence mTitle, mDescription;

		public Request(Uri uri) {
			String scheme = uri.getScheme();
			if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
				throw new IllegalArgumentException("Can only download HTTP URIs: " + uri);
			}
			mUri = uri;
		}

		/** A sub-path ending in "/" names a folder; the file is then named after the URL. */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File dir = Environment.getExternalStoragePublicDirectory(dirType);
			// Joins the folder's file: URI and the sub-path with one slash, so "a/b.apk" gives the
			// folder URI plus "/a/b.apk"; a subPath that already starts with "/" is appended
			// unchanged.
			mDestinationUri = Uri.parse(Uri.fromFile(dir) + (subPath.startsWith("/") ? "" : "/") + subPath);
			return this;
		}

		public Request setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Request setDescription(CharSequence description) {
			mDescription = description;
			return this;
		}

		/**
		 * Fills one provider row with the URL, the owning package, an external destination and a
		 * file-name hint. Without a chosen destination, the hint is the public downloads folder's
		 * URI with a trailing "/", which the download thread reads as a folder. A null title or
		 * description becomes "", and the provider's insert adds the status and the modification
		 * time.
		 */
		ContentValues toContentValues(String packageName) {
			ContentValues v = new ContentValues();
			v.put(Downloads.COLUMN_URI, mUri.toString());
			v.put(Downloads.COLUMN_NOTIFICATION_PACKAGE, packageName);
			v.put(Downloads.COLUMN_DESTINATION, Downloads.DESTINATION_EXTERNAL);
			v.put(Downloads.COLUMN_FILE_NAME_HINT, mDestinationUri != null ? mDestinationUri.toString()
					: Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) + "/");
			v.put(Downloads.COLUMN_TITLE, mTitle == null ? "" : mTitle.toString());
			v.put(Downloads.COLUMN_DESCRIPTION, mDescription == null ? "" : mDescription.toString());
			v.put(Downloads.COLUMN_VISIBILITY, Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			return v;
		}
	}

	/**
	 * Selects downloads for query(); without setFilterById it returns every row not marked
	 * deleted.
	 */
	public static class Query {
		/**
		 * -1 means no id filter, so setFilterById(-1) also clears the filter.
		 */
		private long mId = -1;

		public Query setFilterById(long id) {
			mId = id;
			return this;
		}

		/**
		 * Builds "deleted=0", plus an id placeholder when filtered. It asks only for the columns
		 * CursorTranslator expects, in UNDERLYING order, and sorts the most recently changed rows
		 * first. The provider joins its own id and package conditions, taken from baseUri, ahead
		 * of this selection.
		 */
		Cursor runQuery(ContentResolver resolver, Uri baseUri) {
			String selection = Downloads.COLUMN_DELETED + "=0";
			if (mId != -1) selection += " AND " + Downloads._ID + "=?";
			return resolver.query(baseUri, CursorTranslator.UNDERLYING, selection,
					mId == -1 ? null : new String[] { String.valueOf(mId) }, Downloads.COLUMN_LAST_MODIFICATION + " DESC");
		}
	}

	/**
	 * The provider sets the row to pending, stamps its time and starts DownloadService, then
	 * returns a URI ending in the new row id, which parseId extracts.
	 */
	public long enqueue(Request request) {
		Uri downloadUri = mResolver.insert(Downloads.CONTENT_URI, request.toContentValues(mPackageName));
		return ContentUris.parseId(downloadUri);
	}

	/**
	 * Returns null when the resolver returns null; otherwise it wraps the rows so callers see
	 * public column names and codes.
	 */
	public Cursor query(Query query) {
		Cursor underlying = query.runQuery(mResolver, mBaseUri);
		return underlying == null ? null : new CursorTranslator(underlying);
	}

	/** Hides the downloads; their files stay. */
	public int markRowDeleted(long... ids) {
		// Only sets the flag: DownloadService deletes flagged rows on its next start, and the
		// provider's delete skips the files of rows already flagged.
		ContentValues v = new ContentValues();
		v.put(Downloads.COLUMN_DELETED, 1);
		return update(v, ids);
	}

	/** Stops the downloads and deletes them with their files. */
	public int remove(long... ids) {
		// Returns the number of rows deleted; an id that matches nothing, or under CONTENT_URI
		// belongs to another package, adds 0.
		int count = 0;
		for (long id : ids) count += mResolver.delete(ContentUris.withAppendedId(mBaseUri, id), null, null);
		return count;
	}

	public void pauseDownload(long id) {
		ContentValues v = new ContentValues();
		// With CONTROL_PAUSED, the download thread's next conditional write matches no row, so the
		// thread stops; the status shows the pause to readers.
		v.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_PAUSED);
		v.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PAUSED_BY_APP);
		update(v, id);
	}

	public void resumeDownload(long id) {
		ContentValues v = new ContentValues();
		// Writing STATUS_PENDING makes the provider start DownloadService, which picks up rows
		// with CONTROL_RUN and a pending status; the thread then continues from the file's current
		// length.
		v.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		v.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		update(v, id);
	}

	/** Starts a finished or failed download again from its first byte. */
	public void restartDownload(long id) {
		// Deletes the old file, found through the row's _data, before the row is reset. Otherwise
		// a fixed hinted file would still exist and chooseFile would report it as already
		// existing, and a folder hint would give a "-1" name.
		Cursor c = mResolver.query(ContentUris.withAppendedId(mBaseUri, id), new String[] { Downloads._DATA }, null,
				null, null);
		if (c != null) {
			if (c.moveToFirst() && c.getString(0) != null) new File(c.getString(0)).delete();
			c.close();
		}
		// With _data null, the thread starts from 0 bytes and picks a file again. Pending together
		// with CONTROL_RUN makes the provider start the service.
		ContentValues v = new ContentValues();
		v.put(Downloads.COLUMN_CURRENT_BYTES, 0);
		v.put(Downloads.COLUMN_TOTAL_BYTES, -1);
		v.putNull(Downloads._DATA);
		v.putNull(Downloads.COLUMN_MIME_TYPE);
		v.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		v.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		update(v, id);
	}

	/**
	 * Updates each id separately with the same values and adds up the counts; the provider adds a
	 * fresh modification time to each row.
	 */
	private int update(ContentValues values, long... ids) {
		int count = 0;
		for (long id : ids) count += mResolver.update(ContentUris.withAppendedId(mBaseUri, id), values, null, null);
		return count;
	}

	/** Public status of an internal one (1xx active, 200 done, 4xx/5xx failed). */
	public static int translateStatus(int status) {
		// Any status without a case maps to STATUS_FAILED, so 404 gives 16, and so does 199 even
		// though it is below 400.
		switch (status) {
		case Downloads.STATUS_PENDING:
			return STATUS_PENDING;
		case Downloads.STATUS_RUNNING:
			return STATUS_RUNNING;
		case Downloads.STATUS_PAUSED_BY_APP:
		case Downloads.STATUS_WAITING_FOR_NETWORK:
			return STATUS_PAUSED;
		case Downloads.STATUS_SUCCESS:
			return STATUS_SUCCESSFUL;
		default:
			return STATUS_FAILED;
		}
	}

	/**
	 * Gives the reason column for a row. A failure yields a named error code or the HTTP status
	 * itself: 404 stays 404, while 199 becomes ERROR_DEVICE_NOT_FOUND (1007). A pause yields a
	 * paused reason, and any other status yields 0. It returns a long because CursorTranslator
	 * serves it through getLong.
	 */
	static long translateReason(int status) {
		switch (translateStatus(status)) {
		case STATUS_FAILED:
			switch (status) {
			case Downloads.STATUS_DEVICE_NOT_FOUND_ERROR:
				return ERROR_DEVICE_NOT_FOUND;
			case Downloads.STATUS_FILE_ALREADY_EXISTS_ERROR:
				return ERROR_FILE_ALREADY_EXISTS;
			case Downloads.STATUS_CANNOT_RESUME:
				return ERROR_CANNOT_RESUME;
			case Downloads.STATUS_HTTP_DATA_ERROR:
				return ERROR_HTTP_DATA_ERROR;
			case Downloads.STATUS_INSUFFICIENT_SPACE_ERROR:
				return ERROR_INSUFFICIENT_SPACE;
			default:
				// A status from 400 to 599 with no constant passes through; anything else that
				// reached STATUS_FAILED, such as an unlisted 1xx code, gives ERROR_UNKNOWN.
				return Downloads.isStatusError(status) ? status : ERROR_UNKNOWN;
			}
		case STATUS_PAUSED:
			return status == Downloads.STATUS_WAITING_FOR_NETWORK ? PAUSED_WAITING_FOR_NETWORK : PAUSED_UNKNOWN;
		default:
			return 0;
		}
	}

	/**
	 * Shows the provider's rows under the public column names: status and reason translated,
	 * the file path as a file: URI.
	 */
	private static class CursorTranslator extends CursorWrapper {
		/**
		 * Columns requested from the provider; their order fixes the indices used in SOURCE.
		 */
		static final String[] UNDERLYING = { Downloads._ID, Downloads.COLUMN_TITLE, Downloads.COLUMN_MIME_TYPE,
				Downloads.COLUMN_TOTAL_BYTES, Downloads._DATA, Downloads.COLUMN_STATUS, Downloads.COLUMN_CURRENT_BYTES };
		static final String[] COLUMNS = { COLUMN_ID, "title", COLUMN_MEDIA_TYPE, COLUMN_TOTAL_SIZE_BYTES,
				COLUMN_LOCAL_URI, COLUMN_STATUS, COLUMN_REASON, COLUMN_BYTES_SO_FAR };
		/**
		 * Gives the provider index for each public column. Status and reason both read index 5,
		 * the status column, so each later column is shifted by one: bytes_so_far at public index
		 * 7 reads current_bytes at 6.
		 */
		static final int[] SOURCE = { 0, 1, 2, 3, 4, 5, 5, 6 };
		/**
		 * Public indices whose values are converted before they are returned.
		 */
		static final int LOCAL_URI = 4, STATUS = 5, REASON = 6;

		CursorTranslator(Cursor cursor) {
			super(cursor);
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String[] getColumnNames() {
			// Returns a copy, so a caller writing into the array can't change the shared COLUMNS.
			return COLUMNS.clone();
		}

		@Override
		public String getColumnName(int columnIndex) {
			return COLUMNS[columnIndex];
		}

		@Override
		public int getColumnIndex(String columnName) {
			// Matches only public names; a provider name such as total_bytes is not found and
			// gives -1.
			for (int i = 0; i < COLUMNS.length; i++) {
				if (COLUMNS[i].equals(columnName)) return i;
			}
			return -1;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName) {
			int i = getColumnIndex(columnName);
			if (i == -1) throw new IllegalArgumentException("No such column: " + columnName);
			return i;
		}

		@Override
		public boolean isNull(int columnIndex) {
			// Status and reason are computed for every row and are never null; other columns
			// report whether the provider value is null.
			return columnIndex == STATUS || columnIndex == REASON ? false : super.isNull(SOURCE[columnIndex]);
		}

		@Override
		public int getInt(int columnIndex) {
			// Narrows the long so that status and reason go through the same translation.
			return (int) getLong(columnIndex);
		}

		@Override
		public long getLong(int columnIndex) {
			if (columnIndex == STATUS) return translateStatus(super.getInt(SOURCE[STATUS]));
			if (columnIndex == REASON) return translateReason(super.getInt(SOURCE[REASON]));
			// Other columns pass straight through to their provider index.
			return super.getLong(SOURCE[columnIndex]);
		}

		@Override
		public String getString(int columnIndex) {
			// Status and reason come back as the decimal text of the translated code, such as "8"
			// for a finished download.
			if (columnIndex == STATUS || columnIndex == REASON) return String.valueOf(getLong(columnIndex));
			String value = super.getString(SOURCE[columnIndex]);
			// Turns the stored path into a file: URI; a null path stays null.
			if (columnIndex == LOCAL_URI && value != null) return Uri.fromFile(new File(value)).toString();
			return value;
		}
	}
}
