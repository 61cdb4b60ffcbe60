/*
 * Defines the table name, content URI, column names and SQL for push messages kept per mobile
 * number. MyDBHelper saves each message unread, parses its stored JSON into list and detail beans,
 * counts the unread ones, and marks or deletes messages by push id. The default sort is newest
 * first.
 */
package com.quabemex.traffic.util.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class MyPushColumns {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "mypush.db";
	public static final String AUTHORITY = "com.quabemex.traffic.mypush";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/mypush";

	public static final class Columns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/mypush");

		/* 保存数据的字段 */
		public static final String TABLE_NAME = "mypush";
		public static final String MOBILE = "mobile";
		public static final String PUSHID = "pushid";
		public static final String TITLE = "title";
		public static final String DESC = "desc";
		public static final String PTIME = "ptime";
		public static final String URL = "url";
		/**
		 * Holds a JSON array as text. MyDBHelper writes it with toString and parses it back with
		 * JSONArray.
		 */
		public static final String DATA = "data";
		/**
		 * Stored as the string "0" for unread and "1" once updatePush has run for that push id.
		 */
		public static final String ISREAD = "isread";

		// 默认的排序
		public static final String DEFAULT_SORT_ORDER = "_id desc ";

		// 创建保存数据表的语句
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MOBILE
				+ " CHAR,"
				+ PUSHID
				+ " CHAR,"
				+ TITLE
				+ " CHAR,"
				+ DESC
				+ " CHAR,"
				+ PTIME
				+ " CHAR, "
				+ URL
				+ " CHAR, "
				+ DATA
				+ " CHAR, "
				+ ISREAD
				+ " CHAR" + " );";

		// 删除保存数据表的语句
		public static final String DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		// 取出表中所有字段
		public static String[] columns = { _ID, MOBILE, PUSHID, TITLE, DESC,
				PTIME, URL, DATA, ISREAD };
	}
}
