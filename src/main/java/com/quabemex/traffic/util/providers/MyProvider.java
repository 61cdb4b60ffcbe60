/*
 * Acts as a ContentProvider for several authorities at once: onCreate registers one Table per
 * contract, keyed by its authority, and every call resolves the URI's authority to that Table.
 * Each Table is a SQLiteOpenHelper for its own database file and holds its table name, create and
 * drop SQL, default sort order and MIME type. query, insert, update and delete run on that table
 * with the caller's selection. Only the authority is read, so an id appended to the URI path does
 * not narrow the rows.
 */
package com.quabemex.traffic.util.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the five tables of the *Columns contracts (mydownload, mypush, localtraffic,
 * remotetraffic, netlonger), each in its own SQLite database, chosen by the URI's authority.
 * Every write notifies the URI, so observers and cursors on it see the change.
 */
public class MyProvider extends ContentProvider {

	/**
	 * Filled once in onCreate and only read afterwards; keys are authorities.
	 */
	private final Map<String, Table> tables = new HashMap<String, Table>();

	private static class Table extends SQLiteOpenHelper {
		/**
		 * name, sort and type are read by the provider methods, while create and drop are used
		 * only in onCreate and onUpgrade.
		 */
		final String name, create, drop, sort, type;

		Table(Context ctx, String db, int version, String name, String create, String drop, String sort, String type) {
			// Passing the contract's version means a higher version triggers onUpgrade when the
			// database is next opened.
			super(ctx, db, null, version);
			this.name = name;
			this.create = create;
			this.drop = drop;
			this.sort = sort;
			this.type = type;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(create);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The upgrade drops and recreates the table, so all stored rows are lost on any
			// version increase.
			db.execSQL(drop);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Helpers only record their settings here; each database file opens lazily on the first
		// getReadableDatabase or getWritableDatabase call.
		Context c = getContext();
		tables.put(MyDownloanColumns.AUTHORITY, new Table(c, MyDownloanColumns.DATABASE_NAME,
				MyDownloanColumns.DATABASE_VERSION, MyDownloanColumns.Columns.TABLE_NAME,
				MyDownloanColumns.Columns.CREATE_TABLE, MyDownloanColumns.Columns.DROP_TABLE,
				MyDownloanColumns.Columns.DEFAULT_SORT_ORDER, MyDownloanColumns.CONTENT_TYPE));
		tables.put(MyPushColumns.AUTHORITY, new Table(c, MyPushColumns.DATABASE_NAME,
				MyPushColumns.DATABASE_VERSION, MyPushColumns.Columns.TABLE_NAME,
				MyPushColumns.Columns.CREATE_TABLE, MyPushColumns.Columns.DROP_TABLE,
				MyPushColumns.Columns.DEFAULT_SORT_ORDER, MyPushColumns.CONTENT_TYPE));
		tables.put(LocalTrafficColumns.AUTHORITY, new Table(c, LocalTrafficColumns.DATABASE_NAME,
				LocalTrafficColumns.DATABASE_VERSION, LocalTrafficColumns.Columns.TABLE_NAME,
				LocalTrafficColumns.Columns.CREATE_TABLE, LocalTrafficColumns.Columns.DROP_TABLE,
				LocalTrafficColumns.Columns.DEFAULT_SORT_ORDER, LocalTrafficColumns.CONTENT_TYPE));
		tables.put(RemoteTrafficColumns.AUTHORITY, new Table(c, RemoteTrafficColumns.DATABASE_NAME,
				RemoteTrafficColumns.DATABASE_VERSION, RemoteTrafficColumns.Columns.TABLE_NAME,
				RemoteTrafficColumns.Columns.CREATE_TABLE, RemoteTrafficColumns.Columns.DROP_TABLE,
				RemoteTrafficColumns.Columns.DEFAULT_SORT_ORDER, RemoteTrafficColumns.CONTENT_TYPE));
		tables.put(NetLongerColumns.AUTHORITY, new Table(c, NetLongerColumns.DATABASE_NAME,
				NetLongerColumns.DATABASE_VERSION, NetLongerColumns.Columns.TABLE_NAME,
				NetLongerColumns.Columns.CREATE_TABLE, NetLongerColumns.Columns.DROP_TABLE,
				NetLongerColumns.Columns.DEFAULT_SORT_ORDER, NetLongerColumns.CONTENT_TYPE));
		return true;
	}

	/**
	 * Throws IllegalArgumentException for an authority not registered in onCreate.
	 */
	private Table table(Uri uri) {
		Table t = tables.get(uri.getAuthority());
		if (t == null) throw new IllegalArgumentException("Unknown URL " + uri);
		return t;
	}

	@Override
	public String getType(Uri uri) {
		return table(uri).type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Table t = table(uri);
		// A null sortOrder falls back to the table's default order; groupBy and having are always
		// null.
		Cursor c = t.getReadableDatabase().query(t.name, projection, selection, selectionArgs, null, null,
				sortOrder == null ? t.sort : sortOrder);
		// Ties the cursor to the URI so a notifyChange on that URI marks the cursor's content as
		// changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Table t = table(uri);
		// SQLiteDatabase.insert returns -1 on failure. That value is still appended, giving a URI
		// ending in /-1, and notifyChange fires anyway.
		long id = t.getWritableDatabase().insert(t.name, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Table t = table(uri);
		// Returns the number of rows changed; a null selection updates every row.
		int count = t.getWritableDatabase().update(t.name, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Table t = table(uri);
		// A null selection deletes every row. The URI is notified even when the count is 0.
		int count = t.getWritableDatabase().delete(t.name, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
