/*
 * Holds the constants for the remote traffic store: the provider authority, the directory MIME
 * type, and the database file name and version. The nested Columns class adds the table name,
 * content URI, column names, default ordering and the SQL to create and drop the table.
 */
package com.quabemex.traffic.util.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class RemoteTrafficColumns {
	public static final String AUTHORITY = "com.quabemex.traffic.remotetraffic";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/remotetraffic";
	public static final String DATABASE_NAME = "remotetraffic.db";
	public static final int DATABASE_VERSION = 1;
	
	public static final class Columns implements BaseColumns{
		public static final String TABLE_NAME = "tb_remotetraffic";
		public static final Uri CONTENT_URI = Uri.parse("content://"	+ AUTHORITY + "/remotetraffic");
		/**
		 * Projection in table order with _id first, so cursor index 0 is the row id.
		 */
		public static String columns[] = { "_id", "lave", "used", "total", "mobile" };
		public static final String lave = "lave";
		public static final String used = "used";
		public static final String total = "total";
		public static final String mobile = "mobile";
		
		public static final String DEFAULT_SORT_ORDER = "_id asc ";
		
		public static final String CREATE_TABLE =
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+"lave CHAR, used CHAR, total CHAR, mobile CHAR  );";
		
		public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
}
