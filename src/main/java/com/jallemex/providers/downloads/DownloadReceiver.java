/*
 * Handles three broadcast actions; every action except DOWNLOAD_LIST carries a download row URI as
 * its data. DOWNLOAD_OPEN reads the row's path and MIME type from the provider, asks the system to
 * view the file, and then cancels the notification, whose id is the row id.
 */
package com.jallemex.providers.downloads;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quabemex.traffic.mall.action.MallManagerDownloadWidgetActivity;

import java.io.File;

/**
 * Answers the download notifications: DOWNLOAD_OPEN opens the finished file (the package
 * installer for an APK), DOWNLOAD_LIST shows the download list, DOWNLOAD_HIDE removes the
 * notification.
 */
public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		if ("android.intent.action.DOWNLOAD_OPEN".equals(action)) {
			Cursor c = context.getContentResolver().query(uri,
					new String[] { Downloads._DATA, Downloads.COLUMN_MIME_TYPE }, null, null, null);
			// Nothing is opened when the row is missing or has no path yet, but the notification
			// is still cancelled.
			if (c.moveToFirst() && c.getString(0) != null) {
				Intent view = new Intent(Intent.ACTION_VIEW);
				// The stored MIME type chooses the viewer, such as the package installer for the
				// APK type.
				view.setDataAndType(Uri.fromFile(new File(c.getString(0))), c.getString(1));
				view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					context.startActivity(view);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			c.close();
			new SystemFacade(context).cancelNotification(ContentUris.parseId(uri));
		} else if ("android.intent.action.DOWNLOAD_LIST".equals(action)) {
			Intent list = new Intent(context, MallManagerDownloadWidgetActivity.class);
			list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(list);
		} else if ("android.intent.action.DOWNLOAD_HIDE".equals(action)) {
			new SystemFacade(context).cancelNotification(ContentUris.parseId(uri));
		}
	}
}
