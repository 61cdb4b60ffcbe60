/*
 * Holds the table name, content URI, column names and SQL text for local traffic samples.
 * MyDBHelper uses these constants to query, insert and update rows through a ContentResolver. The
 * column constants, CREATE_TABLE and the columns projection list the same eight fields, so a new
 * field has to be added to all three.
 */
package com.quabemex.traffic.util.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class LocalTrafficColumns {
	public static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "localtraffic.db";
	public static final String AUTHORITY = "com.quabemex.traffic.localtraffic";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/localtraffic";

	public static final class Columns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/localtraffic");

		/* 保存数据的字段 */
		public static final String TABLE_NAME = "tb_localtraffic";

		/**
		 * Every field here, the byte counts included, is declared CHAR, so values are stored and
		 * read back as strings.
		 */
		public static final String mobilerxbytes = "mobilerxbytes";
		public static final String mobiletxbytes = "mobiletxbytes";
		public static final String totalrxbytes = "totalrxbytes";
		public static final String totaltxbytes = "totaltxbytes";
		public static final String date = "date";
		public static final String time = "time";
		/**
		 * MyDBHelper writes "0" on insert and update, and "1" when deleteLocalTraffic marks a
		 * day's rows.
		 */
		public static final String state = "state";

		// 默认的排序
		public static final String DEFAULT_SORT_ORDER = "_id asc ";

		// 创建保存数据表的语句
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ mobilerxbytes
				+ " CHAR, "
				+ mobiletxbytes
				+ " CHAR, "
				+ totalrxbytes
				+ " CHAR, "
				+ totaltxbytes
				+ " CHAR, "
				+ date
				+ " CHAR, "
				+ time
				+ " CHAR, " + state + " CHAR " + " );";

		// 删除保存数据表的语句
		public static final String DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		// 取出表中所有字段
		public static String[] columns = { _ID, mobilerxbytes, mobiletxbytes,
				totalrxbytes, totaltxbytes, date, time, state };
	}
}
