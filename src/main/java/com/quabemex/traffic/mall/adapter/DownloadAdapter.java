/*
 * Binds rows of a download-provider cursor to list items showing an icon, title, size, percentage,
 * status text and a state button. Column indexes are resolved once in the constructor. bindView
 * reads the stored mCursor rather than the cursor passed in, relying on CursorAdapter having moved
 * that cursor to the row being bound. The icon is a logo URL looked up by download id in
 * MyDBHelper, or failing that the icon of the first activity that opens the download's media type.
 */
package com.quabemex.traffic.mall.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.R;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.providers.MyDBHelper;

import java.util.List;

public class DownloadAdapter extends CursorAdapter {

	private Context mContext;
	private Cursor mCursor;
	private AQuery aq;
	
	/**
	 * Resolved once; getColumnIndexOrThrow makes the constructor throw if the cursor lacks any of
	 * these columns.
	 */
	private final int mIdColumnId;
    private final int mTitleColumnId;
    private final int mStatusColumnId;
    private final int mReasonColumnId;
    private final int mTotalBytesColumnId;
    private final int mCurrentBytesColumnId;
    private final int mMediaTypeColumnId;
	public DownloadAdapter(Context context, Cursor c, AQuery imageQuery) {
		super(context, c);
		mContext = context;
		mCursor = c;
		aq = imageQuery;
		// Created here so bindView can look up logos; the field itself is declared further down.
		db = new MyDBHelper(context.getContentResolver());
		 mIdColumnId =
	                mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
	        mTitleColumnId =
	                mCursor.getColumnIndexOrThrow("title");
	        mStatusColumnId =
	                mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
	        mReasonColumnId =
	                mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
	        mTotalBytesColumnId =
	                mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
	        mCurrentBytesColumnId =
	                mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_SO_FAR);
	        mMediaTypeColumnId =
	                mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE);
	}
	
	/**
	 * Inflates the row without a parent, and no holder is kept, so bindView looks up child views
	 * on every bind.
	 */
	public View newView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.mall_manager_download_listview_item, null);
		
		return view;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newView();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Delegates while ignoring both arguments; the data comes from mCursor.
		bindView(view);
	}
	
	MyDBHelper db;
	public void bindView(View convertView) {
        long downloadId = mCursor.getLong(mIdColumnId);
        long totalBytes = mCursor.getLong(mTotalBytesColumnId);
        long currentBytes = mCursor.getLong(mCurrentBytesColumnId);

        int status = mCursor.getInt(mStatusColumnId);
        
        String name = mCursor.getString(mTitleColumnId);
        
        int progressValue = getProgressValue(totalBytes, currentBytes);
        
        
		// The id is turned into a string for the lookup. A non-empty result is treated as a logo
		// URL; an empty one falls back to the media-type icon.
		String logo = db.searchLogoByDownloadID(downloadId + "");
		if (!logo.equals("")) {
			ImageView appPic = (ImageView) convertView.findViewById(R.id.appPic);
			appPic.setVisibility(View.VISIBLE);
			aq.id(appPic).image(logo, true, true, 0, R.drawable.ic_launcher, null, AQuery.FADE_IN_NETWORK, 1.0F);
		} else {
			retrieveAndSetIcon(convertView);
		}
        
		TextView appName = (TextView) convertView.findViewById(R.id.appName);
		appName.setText(name);
		
		TextView appSize = (TextView) convertView.findViewById(R.id.appSize);
		appSize.setText(getSizeText(totalBytes));
		
		TextView downProgressText = (TextView) convertView.findViewById(R.id.downProgressText);
		downProgressText.setText(progressValue + "%");
		
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.downProgressBar);
		progressBar.setProgress(progressValue);
		
		TextView downStateTxt = (TextView) convertView.findViewById(R.id.downStateTxt);
		downStateTxt.setText(getStatusText(status));
		
		TextView stateBtn = (TextView) convertView.findViewById(R.id.stateBtn);
		// The status decides the state button's background and whether it shows.
		switch (status) {
		//下载失败
		case DownloadManager.STATUS_FAILED:
			stateBtn.setBackgroundResource(R.drawable.btn_down_paused);
			stateBtn.setVisibility(View.VISIBLE);
			break;
		//下载暂停
		case DownloadManager.STATUS_PAUSED:
			stateBtn.setBackgroundResource(R.drawable.btn_down_runing);
			stateBtn.setVisibility(View.VISIBLE);
			// Statistics point 8025 is sent every time a paused row is bound, not only when it
			// first pauses.
			AndroidTools.sendStaticsPoint(mContext, 8025, null);
			break;
		//下载等待, falls through to the running state
		case DownloadManager.STATUS_PENDING:
			stateBtn.setBackgroundResource(R.drawable.btn_down_runing);
			stateBtn.setVisibility(View.VISIBLE);
			AndroidTools.sendStaticsPoint(mContext, 8026, null);
		//正在下载
		case DownloadManager.STATUS_RUNNING:
			// Reached from RUNNING and also by fall-through from PENDING, so a pending row ends
			// with this background in place of the one set just above.
			stateBtn.setBackgroundResource(R.drawable.btn_down_paused);
			stateBtn.setVisibility(View.VISIBLE);
			break;
		//下载完成
		case DownloadManager.STATUS_SUCCESSFUL:
			stateBtn.setBackgroundResource(R.drawable.btn_down_paused);
			// A finished download hides the button but keeps its space in the layout.
			stateBtn.setVisibility(View.INVISIBLE);
			break;
		
		// Other statuses leave the button as an earlier bind of this view left it.
		default:
			break;
		}

    }
	
	 /**
	  * Hides the icon, then asks the package manager which activities would VIEW an empty file URI
	  * of the download's media type. With no match it shows a generic file icon; otherwise it
	  * shows the first match's icon. A null media type leaves the icon hidden.
	  */
	 private void retrieveAndSetIcon(View convertView) {
	        String mediaType = mCursor.getString(mMediaTypeColumnId);
	        ImageView appPic = (ImageView) convertView.findViewById(R.id.appPic);
	        appPic.setVisibility(View.INVISIBLE);
	        if (mediaType != null) {
	            Intent activityIntent = new Intent(Intent.ACTION_VIEW);
	            activityIntent.setDataAndType(Uri.fromParts("file", "", null), mediaType);

	            PackageManager pm = mContext.getPackageManager();
	            List<ResolveInfo> list = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
	            if (list.size() == 0) {
	            	appPic.setImageResource(R.drawable.icon_download_misc_file_type);
	            } else {
	                ResolveInfo info = list.get(0);
	                Drawable icon = info.activityInfo.loadIcon(pm);
	                appPic.setImageDrawable(icon);
	            }
	            appPic.setVisibility(View.VISIBLE); 
	        }
	    }
	 
	 /**
	  * Totals of -1 or 0 give 0, which avoids dividing by zero. Multiplying before dividing keeps
	  * integer precision, and the result is truncated; 999 of 1000 bytes gives 99.
	  */
	 public int getProgressValue(long totalBytes, long currentBytes) {
	        if (totalBytes == -1 || totalBytes == 0) {
	            return 0;
	        }
	        return (int) ((currentBytes * 100) / totalBytes);
	    }
	 
	 /**
	  * A negative total, such as -1 for an unknown size, gives an empty size text.
	  */
	 private String getSizeText(long totalBytes) {
	        String sizeText = "";
	        if (totalBytes >= 0) {
	            sizeText = Formatter.formatFileSize(mContext, totalBytes);
	        } 
	        return sizeText;
	    }
	 
	 /**
	  * Codes outside those listed give "未知" (unknown), and STATUS_PENDING gives an empty string.
	  */
	 private String getStatusText(int status) {
		 String statusText = "未知";
	        switch (status) {
	        case DownloadManager.STATUS_PENDING:
	        	statusText = "";
	        	break;
	        case DownloadManager.STATUS_RUNNING:
	        	statusText = "正在下载";
	        	break;
	        case DownloadManager.STATUS_PAUSED:
	        	
	            // The reason column is read only for paused rows. Only PAUSED_QUEUED_FOR_WIFI gets
	            // "已加入队列"; any other reason shows "暂停".
	            int pausedReason = mCursor.getInt(mReasonColumnId);
	            switch (pausedReason) {
	                // queued, waiting to continue
	                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
	                    statusText = "已加入队列";
	                    break;
	                default:
	                    statusText = "暂停";
	                    break;
	            }
	        	break;
	        case DownloadManager.STATUS_SUCCESSFUL:
	        	statusText = "已完成";
	        	break;
	        case DownloadManager.STATUS_FAILED:
	        	statusText = "下载失败";
	        	break;
	        }
	        return statusText;
	    }

}
