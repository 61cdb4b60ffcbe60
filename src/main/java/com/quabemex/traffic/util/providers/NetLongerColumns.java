/*
 * Defines the table name, content URI, column names and SQL for network sessions recorded by date.
 * MyDBHelper inserts a session with its start time and network, later fills the end time on the
 * same _id, reads a day's sessions or its latest one, and deletes a day's rows.
 */
package com.quabemex.traffic.util.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class NetLongerColumns {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "netlonger.db";
	public static final String AUTHORITY = "com.quabemex.traffic.netlonger";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/netlonger";

	public static final class Columns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/netlonger");

		/* 保存数据的字段 */
		public static final String TABLE_NAME = "tb_netlonger";

		public static final String fromtime = "fromtime";
		/**
		 * Left empty by saveFromNetLonger and filled later by updateEndNetLonger.
		 */
		public static final String endtime = "endtime";
		public static final String net = "net";
		public static final String date = "date";

		// 默认的排序
		public static final String DEFAULT_SORT_ORDER = "_id asc ";

		// 创建保存数据表的语句
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ fromtime
				+ " CHAR, "
				+ endtime
				+ " CHAR, "
				+ net
				+ " CHAR, "
				+ date
				+ " CHAR" + " );";

		// 删除保存数据表的语句
		public static final String DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		// 取出表中所有字段
		public static String[] columns = { _ID, fromtime, endtime, net, date };
	}
}
