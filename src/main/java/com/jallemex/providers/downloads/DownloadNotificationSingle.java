/*
 * Turns one download's state into a status-bar notification. updateNotification tries two checks
 * in turn. A download with status 100 to 199 and a visibility other than 2 gets an ongoing
 * notification with a custom layout showing title, size, status text, percentage and a progress
 * bar. A download with status 200 or more and the visible-notify-completed visibility gets a plain
 * finished-or-failed notice. Because the two status ranges do not overlap, one call posts at most
 * one notification, and both kinds carry broadcast intents aimed at DownloadReceiver with the
 * download's content URI as data.
 */
package com.jallemex.providers.downloads;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.R;

class DownloadNotificationSingle {
    static final String LOGTAG = "DownloadNotification";
    /**
     * SQL selection for the same running range that isActiveAndVisible tests: status 100 to 199,
     * with visibility null, 0 or 1.
     */
    static final String WHERE_RUNNING =
        "(status >= '100')  AND (status <= '199')  AND (visibility IS NULL  OR visibility == '0'  OR visibility == '1')";
    /**
     * Selection for finished downloads: status 200 or above and visibility 1, matching
     * isCompleteAndVisible.
     */
    static final String WHERE_COMPLETED =
        "status >= '200'  AND visibility == '1'";

    Context mContext;
    private SystemFacade mSystemFacade;

    /**
     * Holds the values that one active notification displays; mTotal and mProgress stay zero until
     * addItem sets them.
     */
    static class NotificationItem {
        int mId; // This first db _id for the download for the app
        String mPackageName;
        String mTitle; // what to display for the notification
        long mTotal;
        long mProgress;
        NotificationItem(){
        	mTotal =0;
        	mProgress =0;
        }
        /**
         * Also overwrites mTitle, so any title assigned before this call is replaced.
         */
        void addItem(String _title,long _progress,long _max) {
        	mTitle = _title;
            mTotal = _max ;
            mProgress = _progress;
        }
    }

    DownloadNotificationSingle(Context ctx, SystemFacade systemFacade) {
        mContext = ctx;
        mSystemFacade = systemFacade;
    }

    /**
     * Both branches always run; their status checks decide which one, if any, posts.
     */
    public void updateNotification(DownloadInfo download) {
        updateActiveNotification(download);
        updateCompletedNotification(download);
    }

    private void updateActiveNotification(DownloadInfo download) {
        if (!isActiveAndVisible(download)) {
            return;
        }
        String packageName = download.mPackage;
        long total ,progress,id;
        int status;
        String title;
        
            total  = download.mTotalBytes;
            progress = download.mCurrentBytes;
            id = download.mId;
            status = download.mStatus;
            title =  download.mTitle;
            // A null or empty title falls back to "未命名" (unnamed) for display.
            if(title==null||title.length()==0){
            	title ="未命名";
            }
        // Create the intermediate notification
        NotificationItem item = new NotificationItem();
                item.mId = (int)id;
                item.mPackageName = packageName;
                item.mTitle = download.mTitle;
                // addItem replaces the raw mTitle set just above with the fallback-applied title,
                // so the layout never receives a null title.
                item.addItem(title, progress, total);
        
        
        // Build the notification object
        Notification n = new Notification();
        n.icon = R.drawable.ic_launcher;
        // FLAG_ONGOING_EVENT keeps the running notification from being cleared by the user.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        RemoteViews expandedView = new RemoteViews(mContext.getPackageName(),
                R.layout.my_notification_download);
        expandedView.setImageViewResource(R.id.appPic, R.drawable.ic_launcher);
        
        expandedView.setTextViewText(R.id.appName, item.mTitle);
        // A negative total gives an empty size label; see getSizeText.
        expandedView.setTextViewText(R.id.appSize, getSizeText(download.mTotalBytes));
        
        // The translated value is matched against DownloadManager.STATUS_ constants in
        // getStatusText; anything else shows "未知".
        expandedView.setTextViewText(R.id.downStateTxt, getStatusText(DownloadManager.translateStatus(status)));
        
        expandedView.setTextViewText(R.id.downProgressText,
                    getDownloadingText(item.mTotal, item.mProgress));
            // A total of -1 makes the bar indeterminate. For example, a total of 2048 and progress
            // of 512 draw a quarter-filled bar.
            expandedView.setProgressBar(R.id.downProgressBar, (int)item.mTotal,
                    (int)item.mProgress, item.mTotal == -1);
        
        n.contentView = expandedView;
        Intent intent = new Intent("android.intent.action.DOWNLOAD_LIST");
        intent.setClassName(mContext.getPackageName(),DownloadReceiver.class.getName());
        // The data URI makes each download's intent distinct, so PendingIntents that share request
        // code 0 are not merged across downloads.
        intent.setData(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI,
                item.mId));
        n.contentIntent = PendingIntent.getBroadcast(mContext,0,intent,0);

        // The download id, cast to int, serves as the notification id.
        mSystemFacade.postNotification(item.mId, n);
    }

    private void updateCompletedNotification(DownloadInfo download) {
        if (!isCompleteAndVisible(download)) {
            return;
        }
        Notification n = new Notification();
        n.icon = R.drawable.ic_launcher;

        long dateComplete = download.mLastMod;
        long id = download.mId;
        int destination = download.mDestination;
        String title =  download.mTitle;
        Intent intent = null;
        if(title==null||title.length()==0){
        	title ="未命名";
        }
        
        Uri contentUri =  ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
        String caption;
        // Error statuses lead to the download list. Successful downloads to DESTINATION_EXTERNAL
        // get the open action, and every other destination gets the list.
        if (Downloads.isStatusError(download.mStatus)) {
            caption = "下载失败";
            intent = new Intent("android.intent.action.DOWNLOAD_LIST");
        } else {
            caption = "下载完成";
            if (destination == Downloads.DESTINATION_EXTERNAL) {
                intent = new Intent("android.intent.action.DOWNLOAD_OPEN");
            } else {
                intent = new Intent("android.intent.action.DOWNLOAD_LIST");
            }
        }
        intent.setClassName(mContext.getPackageName(),
                DownloadReceiver.class.getName());
        intent.setData(contentUri);
        
        // The notification's timestamp is the download's last modification time.
        n.when = dateComplete;
        n.setLatestEventInfo(mContext,title, caption,
                PendingIntent.getBroadcast(mContext,0,intent,0));

        // A DOWNLOAD_HIDE broadcast for the same URI is sent when the user dismisses the
        // notification.
        intent = new Intent("android.intent.action.DOWNLOAD_HIDE");
        intent.setClassName(mContext.getPackageName(),
                DownloadReceiver.class.getName());
        intent.setData(contentUri);
        n.deleteIntent = PendingIntent.getBroadcast(mContext,0,intent,0);

        mSystemFacade.postNotification(download.mId, n);
    }

    /**
     * Status must be 100 to 199, and any visibility except 2 counts as visible.
     */
    private boolean isActiveAndVisible(DownloadInfo download) {
        // running status range, not hidden
        return (100 <= download.mStatus && download.mStatus < 200 &&
                download.mVisibility != 2);
    }

    /**
     * Needs status 200 or more and VISIBILITY_VISIBLE_NOTIFY_COMPLETED; downloads with any other
     * visibility get no completion notice.
     */
    private boolean isCompleteAndVisible(DownloadInfo download) {
        return (download.mStatus >= 200 &&
                download.mVisibility == Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }

    /**
     * Returns an integer percent, rounded down. Multiplying by 100 before dividing keeps
     * precision: 512 of 2048 bytes gives 51200 / 2048 = 25, shown as "25%". A total of zero or
     * less yields an empty string and avoids dividing by zero.
     */
    private String getDownloadingText(long totalBytes, long currentBytes) {
		String result = "";
		if (totalBytes <= 0) {
			result = "";
		} else {
			long progress = currentBytes * 100;
            progress /= totalBytes;
            result = progress +"%";
		}
		return result;
	}

    /**
     * Formats the size for display with Formatter.formatFileSize; a negative total, such as the -1
     * unknown length, gives an empty string.
     */
    private String getSizeText(long totalBytes) {
        String sizeText = "";
        if (totalBytes >= 0) {
            sizeText = Formatter.formatFileSize(mContext, totalBytes);
        }

        return sizeText;
    }

    /**
     * Maps a DownloadManager status to its label. Pending shows nothing, and unmatched codes show
     * "未知".
     */
    private String getStatusText(int status) {
        switch (status) {
        case DownloadManager.STATUS_FAILED:
            return "下载失败";
        case DownloadManager.STATUS_SUCCESSFUL:
            return "已完成";
        case DownloadManager.STATUS_PENDING:
            return "";
        case DownloadManager.STATUS_RUNNING:
            return "正在下载";
        case DownloadManager.STATUS_PAUSED:
            return "暂停";
        default:
            return "未知";
        }
    }

    
}
