/*
 * Holds the download provider's authority, URIs, column names and stored codes, which are shared
 * by DownloadManager, DownloadProvider, DownloadService and DownloadThread. The private
 * constructor keeps the class from being instantiated.
 */
package com.jallemex.providers.downloads;

import android.net.Uri;

/**
 * The download provider's contract: its URIs, its columns and the internal status codes it
 * stores (1xx active, 200 done, 4xx/5xx failed). DownloadManager turns these into its public codes.
 */
public final class Downloads {

	public static final String AUTHORITY = "com.jallemex.downloads";
	/** 本应用自己的下载 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");
	/** 全部下载 */
	public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

	public static final String _ID = "_id";
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_DESTINATION = "destination";
	/** file: URI of the target folder (ending in "/") or file */
	public static final String COLUMN_FILE_NAME_HINT = "hint";
	/** path of the file being written */
	public static final String _DATA = "_data";
	public static final String COLUMN_MIME_TYPE = "mimetype";
	public static final String COLUMN_VISIBILITY = "visibility";
	/**
	 * Holds CONTROL_RUN or CONTROL_PAUSED; DownloadThread's writes only succeed under CONTROL_RUN.
	 */
	public static final String COLUMN_CONTROL = "control";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	public static final String COLUMN_LAST_MODIFICATION = "lastmod";
	/**
	 * A value of 1 hides a row: DownloadManager queries skip it, and DownloadService deletes such
	 * rows when it starts.
	 */
	public static final String COLUMN_DELETED = "deleted";

	public static final int DESTINATION_EXTERNAL = 0;
	public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
	public static final int CONTROL_RUN = 0;
	public static final int CONTROL_PAUSED = 1;

	/**
	 * Codes below 200 are active or waiting, except 199, which DownloadManager reports as failed;
	 * 200 is success, and 4xx and 5xx are failures. DownloadThread also stores raw HTTP error
	 * codes in this column.
	 */
	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	public static final int STATUS_WAITING_FOR_NETWORK = 195;
	public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 199;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_FILE_ALREADY_EXISTS_ERROR = 488;
	public static final int STATUS_CANNOT_RESUME = 489;
	public static final int STATUS_HTTP_DATA_ERROR = 495;
	public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;

	/**
	 * Uses a half-open range: 599 is an error and 600 is not.
	 */
	public static boolean isStatusError(int status) {
		return status >= 400 && status < 600;
	}

	private Downloads() {
	}
}
