/*
 * Wraps the system NotificationManager so download code posts and cancels notifications by row id.
 */
package com.jallemex.providers.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts and cancels the download notifications through the NotificationManager.
 */
class SystemFacade {
	private final NotificationManager mNotificationManager;

	SystemFacade(Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void postNotification(long id, Notification notification) {
		// The notification id is the row id cast to int; DownloadReceiver and DownloadThread
		// cancel with the same cast.
		mNotificationManager.notify((int) id, notification);
	}

	public void cancelNotification(long id) {
		mNotificationManager.cancel((int) id);
	}
}
