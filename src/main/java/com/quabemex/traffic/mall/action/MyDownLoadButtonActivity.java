/*
 * Shows one app's download button and progress panel, driving downloads through a content-provider
 * DownloadManager and a local database that maps the app's content id to a download id. On
 * creation it checks installed packages and any recorded download to pick the first state. It then
 * watches every download row through a cursor observer, so each change looks up this app's row
 * again and redraws the progress. A tap asks a server for the real download URL, enqueues it and
 * records the id, and cancel either removes the row or marks it deleted. Cursors and a broadcast
 * receiver are released in onDestroy or when the main screen broadcasts its teardown.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.util.broadcast.MyBroadcast;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.receiver.ISystemMessageExchange;
import com.quabemex.traffic.util.receiver.SystemMessageExchangeBroadcastReciver;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class MyDownLoadButtonActivity  extends Activity{

	private final static String TAG = MyDownLoadButtonActivity.class.getSimpleName();
	AQuery aq;
	MySharedPreferences sp = null;
	DownloadManager mDownloadManager;
	AppInfo bean;
	MyDBHelper db;
	
	Button myDownBtn;
    LinearLayout downLay;
    ProgressBar myDownProgressBar;
    TextView downStateTxt;
    Button cancelBtn;
    /**
     * Label shown whenever no download is active; whetherInstall switches it to the update label
     * when another version is installed, so the later resets in analysisDate and chooseShow show
     * that label instead.
     */
    String idleText = "点击下载";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_download_button);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// The caller must put a Serializable AppInfo under the key "bean"; without extras or that
		// key the following lines fail.
		bean = (AppInfo) bundle.getSerializable("bean");
		MyLog.e(TAG, "bean.getPackageName()=="+bean.getPackageName());
		MyLog.e(TAG, "bean.getVer()=="+bean.getVer());
		sp = new MySharedPreferences(this);
		aq = new AQuery(this);
		db = new MyDBHelper(getContentResolver());
		mDownloadManager = new DownloadManager(getContentResolver(),getPackageName());
		// Lets queries see all download rows, not only those enqueued under this package name.
		mDownloadManager.setAccessAllDownloads(true);
		
		myDownBtn=(Button) findViewById(R.id.myDownBtn);
		// The tag is a Boolean gate: true lets a tap start a download, and the click handler sets
		// it false at once so repeated taps before the server replies are ignored.
		myDownBtn.setTag(true);
		myDownBtn.setOnClickListener(listener);
		
		downLay = (LinearLayout) findViewById(R.id.downLay);
		myDownProgressBar = (ProgressBar) findViewById(R.id.myDownProgressBar);
		downStateTxt = (TextView) findViewById(R.id.downStateTxt);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		// Holds the shown download id as a string; setProgressBar fills it, and until a row is
		// shown it stays empty.
		cancelBtn.setTag("");
		cancelBtn.setOnClickListener(listener);
		
		registerBroadcastReceiver();
		analysisDate();
		
		// The observer sits on an unfiltered query, so a change to any download row triggers
		// onChange and a fresh look at this app's own row through monitoringProgress.
		final DownloadManager.Query baseQuery = new DownloadManager.Query();
		mAllDateSortedCursor = mDownloadManager.query(baseQuery);
		mAllDateSortedCursor.registerContentObserver(mAllContentObserver);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.myDownBtn)
			{
				boolean clickable = (Boolean) myDownBtn.getTag();
				if(clickable)
				{
					myDownBtn.setTag(false);
					setButtonText("正在下载");
					getDownInfo();
				}
					
			}else if(v.getId() == R.id.cancelBtn)
			{
				// Reads the id that setProgressBar stored on the cancel button's tag.
				long downloadID = Tools.convertStringToLong((String) v.getTag());
				deleteDownload(downloadID);
			}
			
		}
	};
	
	/**
	 * Cursor filtered to this app's download id; monitoringProgress builds it when missing or
	 * empty and reuses it, requeried, while it has rows.
	 */
	private Cursor mDateSortedCursor;
	private class MyAllContentObserver extends ContentObserver{

		public MyAllContentObserver()
		{
			// A Handler created on the main thread, as onCreate is, makes onChange run there, so
			// it may touch views directly.
			super(new Handler());
		}
		@Override
		public void onChange(boolean selfChange)
		{
			if(mAllDateSortedCursor == null) return;// a change posted before the cursor was let go
			monitoringProgress();
		}
	}
	private Cursor mAllDateSortedCursor;
	private MyAllContentObserver mAllContentObserver = new MyAllContentObserver();
	
	/**
	 * Nulling the cursor after closing makes the check in onChange skip late notifications and
	 * makes a second call do nothing.
	 */
	private void unRegisterAllCursor()
    {
		MyLog.e(TAG, "unRegisterAllCursor");
    	if(mAllDateSortedCursor != null)
    	{
    		mAllDateSortedCursor.unregisterContentObserver(mAllContentObserver);
    		mAllDateSortedCursor.close();
    		mAllDateSortedCursor = null;
    	}
    }
	
	/**
	 * Lets the main screen's destroy broadcast release this screen's observer and receiver even
	 * before its own onDestroy; there is no thread or runnable to remove here.
	 */
	SystemMessageExchangeBroadcastReciver destroyBR = new SystemMessageExchangeBroadcastReciver(new ISystemMessageExchange()
	{
		@Override
		public void removeThreadOrRunnable() {
			
		}
		@Override
		public void removeContentObserver() {
			MyLog.e(TAG, "removeContentObserver");
			unRegisterAllCursor();
		}
		@Override
		public void removeBroadcastReceiver() {
		    MyLog.e(TAG, "removeBroadcastReceiver");	
			unRegisterBroadcastReceiver();
		}
	});
	private void registerBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.MAINACTIVITYDESTROYBROADCAST);
		registerReceiver(destroyBR, intentFilter);
	}
	private void unRegisterBroadcastReceiver()
	{
		// A second call, after the broadcast and then from onDestroy, returns here instead of
		// unregistering twice.
		if(destroyBR == null) return;// already let go
		unregisterReceiver(destroyBR);
		destroyBR = null;
	}
	
	/**
	 * Scans the installed-app list for this package; the same version shows the installed label,
	 * closes the gate and returns true, while a different version sets the update label, opens the
	 * gate, stops the scan and returns false so analysisDate still checks for a recorded download.
	 */
	private boolean whetherInstall()
    {
    	boolean installed = false;
    	ArrayList<Hashtable<String,String>> list = MyApplication.myApp.getAlreadApp();
    	if(list != null && list.size() >0)
    	{
    		for (Hashtable<String, String> ht : list)
			{
    			MyLog.e(TAG, "ht.get(packageName)="+ht.get("packageName"));
    			if(ht.get("packageName").equals(bean.getPackageName()))
        		{
    				MyLog.e(TAG, "ht.get(versionName)="+ht.get("versionName") + ",bean.getVer()="+bean.getVer());
        			if(ht.get("versionName").equals(bean.getVer()))
        			{
        				setButtonText("已安装");
        				downLay.setVisibility(View.GONE);
        				myDownBtn.setVisibility(View.VISIBLE);
        				myDownBtn.setTag(false);
        				return true;
        			}else
        			{
        				idleText = "可更新";
        				setButtonText(idleText);
        				downLay.setVisibility(View.GONE);
        				myDownBtn.setVisibility(View.VISIBLE);
        				myDownBtn.setTag(true);
        			}
        			break;
        		}
			}
    		
    	}
    	return installed;
    }
	
	/**
     * 用于修改文字显示
     */
    protected static final int MSG_CHANGE_DISPLAY_TEXT = 1;   
    /*
     * 构造handler
     */
    Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            //进行UI修改
            switch(msg.what)
            {
                case MSG_CHANGE_DISPLAY_TEXT:
                  String text = (String) msg.obj;
				  myDownBtn.setText(text);
                break;                                 
            }
            super.handleMessage(msg);
        }
    };
    
    public void setButtonText(CharSequence text)
    {
        Message msg = new Message();
        msg.what = MSG_CHANGE_DISPLAY_TEXT;
        msg.obj = text;
        myHandler.sendMessage(msg);
    }
	
    /**
     * Paints only the first row of the filtered cursor: for 2000 total bytes and 500 received it
     * shows 25% and stores the row id for the cancel button.
     */
    public void setProgressBar()
	{
		if(mDateSortedCursor != null)
		{
			if(mDateSortedCursor.moveToFirst())
			{
				long downloadID = mDateSortedCursor.getLong(mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
	            int status = mDateSortedCursor.getInt(mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
	            long totalBytes = mDateSortedCursor.getLong(mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	            long currentBytes = mDateSortedCursor.getLong(mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_SO_FAR));
	            int progressValue = getProgressValue(totalBytes, currentBytes);
	            myDownProgressBar.setProgress(progressValue);
	            downStateTxt.setText(getStatusText(status)+"\t已下载:"+progressValue+"%");
	            cancelBtn.setTag(downloadID+"");
			}
		}
	}
	/**
	 * The paused case reads the reason from the current cursor row, so the cursor must already sit
	 * on that row, as it does after moveToFirst in setProgressBar; a pending status yields an
	 * empty prefix.
	 */
	private String getStatusText(int status) {
		if (status == DownloadManager.STATUS_FAILED) {
			return "下载失败";
        } else if(status == DownloadManager.STATUS_SUCCESSFUL) {
        	return "已完成";
        } else if (status == DownloadManager.STATUS_PENDING) {
			return "";
		}else if(status == DownloadManager.STATUS_RUNNING) {
        	return "正在下载";
        } else if (status == DownloadManager.STATUS_PAUSED) {
        	int reason = mDateSortedCursor.getInt(mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
            	return "已加入队列";
            } else {
            	return "暂停";
            }
        } else {
            return "未知";
        }

    }
    
	 /**
	  * An unknown or zero size gives 0 rather than dividing by zero; multiplying before dividing
	  * keeps precision, so 262144 of 1048576 bytes gives 25.
	  */
	 public int getProgressValue(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return 0;
        } else {
        	return (int)(currentBytes * 100 / totalBytes);
        }
    }
	 
	 /**
	  * Looks up the recorded id each time and rebuilds the filtered cursor only when none exists
	  * or it is empty, so a download enqueued after an empty result is found on the next change;
	  * it then requeries, picks the panel and paints progress, in that order.
	  */
	 private void monitoringProgress()
	 {
		 long downloadID = db.searchDownloadIDByContentID(bean.getContentid());
		 if(mDateSortedCursor == null || mDateSortedCursor.getCount() == 0)
		 {
			 DownloadManager.Query baseQuery = new DownloadManager.Query().setFilterById(downloadID);
			 if(mDateSortedCursor != null) mDateSortedCursor.close();
			 mDateSortedCursor = mDownloadManager.query(baseQuery);
		 }
		 
		 refresh();
		 chooseShow();
		 setProgressBar();
	 }
	 /**
	  * Sets the initial state: an installed match ends here, no recorded id shows the idle button,
	  * and a recorded id goes through monitoringProgress.
	  */
	 private void  analysisDate()
	 {
		 boolean installed = whetherInstall();
		 if(!installed)
		 {
			 long downloadID = db.searchDownloadIDByContentID(bean.getContentid());
			 if(downloadID == 0)
			 {
				 setButtonText(idleText);
			     downLay.setVisibility(View.GONE);
			     myDownBtn.setVisibility(View.VISIBLE);
			     myDownBtn.setTag(true);
			 }else
			 {
				 monitoringProgress();
				 // When the recorded id matches no row in the download provider, the screen falls
				 // back to the idle button.
				 if(mDateSortedCursor == null || mDateSortedCursor.getCount() == 0)
				 {
					 setButtonText(idleText);
				     downLay.setVisibility(View.GONE);
				     myDownBtn.setVisibility(View.VISIBLE);
				     myDownBtn.setTag(true);
				 }
			 }
		 }
		 
		 
		 
	 }
	/**
	 * Hides both views and closes the gate, then shows exactly one: the enabled idle button when
	 * the filtered cursor is missing or empty, otherwise the progress panel with the button
	 * hidden.
	 */
	private void chooseShow()
	{
		MyLog.e(TAG, "chooseShow======");
		downLay.setVisibility(View.GONE);
		myDownBtn.setVisibility(View.GONE);
		myDownBtn.setTag(false);
		
		if(mDateSortedCursor == null || mDateSortedCursor.getCount() == 0)
		{
			setButtonText(idleText);
			myDownBtn.setVisibility(View.VISIBLE);
			myDownBtn.setTag(true);
		}else
		{
			downLay.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Requeries only a cursor that has rows; an empty one is replaced by monitoringProgress
	 * instead.
	 */
	private void refresh()
	{
		MyLog.e(TAG, "refresh======");
		if(mDateSortedCursor != null)
		{
			if(mDateSortedCursor.getCount() > 0)
			{
				mDateSortedCursor.requery();
			}
		}
		
	}
	
	/**
	 * Requests the real download URL using the stored mobile number, user id and content id, each
	 * URL-encoded; only HTTP 200, a non-empty JSON body and code 0 lead to an enqueue.
	 */
	public void getDownInfo()
	{
		final String pn = sp.getMobile();
		final String userid = sp.getUserID(); 
		final String contentid = bean.getContentid();
		AndroidTools.sendStaticsPoint(this, 8011, null);
		 
		
		String url="http://download.example/downapp?channel=1101001&pn=" + Uri.encode(pn)
				+ "&userid=" + Uri.encode(userid)
				+ "&contentid=" + Uri.encode(contentid);
		

		MyLog.e(TAG, "url="+url);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				// Every failure path, including any exception thrown while parsing, shows a toast,
				// resets the label and reopens the gate so the user can tap again.
				try
				{
					if(status.getCode() != 200)
					{
						showToast("下载失败,"+bean.getPname()+"没有对应的下载地址.");
						setButtonText("点击下载");
						myDownBtn.setTag(true);
						return;
					}
					MyLog.e(TAG, "json="+json);
					
					if(json == null || json.length() <=0)
					{
						showToast("下载失败,"+bean.getPname()+"没有对应的下载地址.");
						setButtonText("点击下载");
						myDownBtn.setTag(true);
						return;
					}
					
					// A missing code counts as 1, which takes the failure branch below.
					int code = json.isNull("code")?1:json.getInt("code");
					
					if(code == 0)
					{
						// A missing url passes an empty string on to down.
						String downUrl = json.isNull("url")?"":json.getString("url");
						
						down(downUrl);
						
					}else
					{
						showToast("下载失败,"+bean.getPname()+"没有对应的下载地址.");
						setButtonText("点击下载");
						myDownBtn.setTag(true);
					}
				
				}catch(Exception e)
				{
					e.printStackTrace();
					
					showToast("下载失败,"+bean.getPname()+"没有对应的下载地址.");
					setButtonText("点击下载");
					myDownBtn.setTag(true);
				}
			}
		});
	}
	
	/**
	 * Enqueues into the public Downloads directory, titled and described from the bean, then
	 * records the returned id so later lookups by content id find it; the new row fires the
	 * observer, which switches to the progress panel.
	 */
	private void down(String downLoadUrl)
    {
    	MyLog.e(TAG, "downLoadUrl="+downLoadUrl);
    	Uri srcUri = Uri.parse(downLoadUrl);
        DownloadManager.Request request = new DownloadManager.Request(srcUri);
    	
    	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/");
    	request.setDescription(bean.getPdic());// 文件描述
    	request.setTitle(bean.getPname());
    	
    	
    	long downloadId = mDownloadManager.enqueue(request);
    	
    	saveDownloadLog(downloadId,downLoadUrl,bean.getContentid(),bean.getLogo());
    }
	private void saveDownloadLog(long downloadID, String downloadURL,String contentID,String logo)
	{
		db.saveDownload(contentID, downloadID+"", downloadURL, logo);
		
	}
	
	/**
	 * Drops the local record first; a finished or failed download whose file lies under external
	 * storage is only marked deleted, and every other case, including an id not found in the
	 * cursor, removes the row.
	 */
	private void deleteDownload(long downloadId) 
    {
    	
		db.deleteDownLoadByContentID(bean.getContentid());
		
        if (moveToDownload(downloadId)) 
        {
            int status = mDateSortedCursor.getInt(mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            boolean isComplete = status == DownloadManager.STATUS_SUCCESSFUL|| status == DownloadManager.STATUS_FAILED;
            String uriColumn = DownloadManager.COLUMN_LOCAL_URI;
            String localFileUri = mDateSortedCursor.getString(mDateSortedCursor.getColumnIndexOrThrow(uriColumn));
            
            if (isComplete && localFileUri != null) 
            {
                // finished downloads on external storage are only marked as deleted
                String path = Uri.parse(localFileUri).getPath();
                if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) 
                {
                    mDownloadManager.markRowDeleted(downloadId);
                    return;
                }
            }
        }
        
        mDownloadManager.remove(downloadId);
        
        
    }
	
	/**
	 * Scans from the first row and leaves the cursor on the match so the caller can read that
	 * row's columns; false means the scan ran past the last row.
	 */
	private boolean moveToDownload(long downloadId) 
    {
		mDateSortedCursor.moveToFirst();
        while (!mDateSortedCursor.isAfterLast()) 
        {
            long curDownloadId = mDateSortedCursor.getLong(mDateSortedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            if (curDownloadId == downloadId) 
            {
                return true;
            }
            mDateSortedCursor.moveToNext();
        }
        return false;
    }
	
	/**
	 * 显示toast
	 * @param msg
	 */
	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onStart()
	{
		MyLog.e(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		MyLog.e(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		MyLog.e(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		MyLog.e(TAG, "onStop");
		super.onStop();
	
	}
	
	@Override
	protected void onDestroy()
	{
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Releases the observer and the receiver after super.onDestroy; both helpers return early
		// if the teardown broadcast already released them.
		unRegisterAllCursor();
		unRegisterBroadcastReceiver();
		// The filtered cursor is closed last, after the observer that could reopen it through
		// monitoringProgress is gone.
		if(mDateSortedCursor != null) mDateSortedCursor.close();
	}
}
