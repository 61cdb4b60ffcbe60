/*
 * Defines the table name, content URI, column names and SQL for download records. Each row links a
 * content id to a download id, together with its download URL and logo URL. MyDBHelper uses these
 * constants to save rows, look them up in either direction and delete them.
 */
package com.quabemex.traffic.util.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class MyDownloanColumns {
	public static final int DATABASE_VERSION = 5;
	public static final String DATABASE_NAME = "mydownload.db";
	public static final String AUTHORITY = "com.quabemex.traffic.mydownload";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/mydownload";

	public static final class Columns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/mydownload");

		/* 保存数据的字段 */
		public static final String TABLE_NAME = "mydownload";
		public static final String CONTENTID = "contentid";
		/**
		 * Stored as CHAR text, though searchDownloadIDByContentID reads it back with getLong.
		 */
		public static final String DOWNLOADID = "downloadid";
		public static final String DOWNLOADURL = "downloadurl";
		public static final String LOGOURL = "logourl";

		// 默认的排序
		public static final String DEFAULT_SORT_ORDER = "_id asc";

		// 创建保存数据表的语句
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ CONTENTID
				+ " CHAR,"
				+ DOWNLOADID
				+ " CHAR," + DOWNLOADURL + " CHAR, " + LOGOURL + " CHAR" + " );";

		// 删除保存数据表的语句
		public static final String DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		// 取出表中所有字段
		public static String[] columns = { _ID, CONTENTID, DOWNLOADID,
				DOWNLOADURL, LOGOURL };
	}
}
