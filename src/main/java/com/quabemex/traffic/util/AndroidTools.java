/*
 * Static Android helpers for reporting user actions to a server, checking services, network type,
 * SD-card space and the soft keyboard, starting calls and SMS, and queueing app downloads. down
 * looks up a stored download id for an item's content id and calls download only when no matching
 * DownloadManager entry is found. download asks the server for the real file URL, enqueues it, and
 * records the new id through MyDBHelper so the next down call can find it. The static aq and sp
 * are created lazily on a first call and reused after that. mdAppRootDir creates the folder tree
 * named by the path constants.
 */
package com.quabemex.traffic.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.mall.action.MallManagerDownloadWidgetActivity;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.util.providers.MyDBHelper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class AndroidTools
{
	private static final String TAG = AndroidTools.class.getSimpleName();

	/**
	 * Created from the Context of whichever sendStaticsPoint or down call first needs it, then
	 * reused for every later request.
	 */
	private static AQuery aq;
	private static MySharedPreferences sp;

	/** Sd卡 */
	public static final String SDCard_Dir    = Environment.getExternalStorageDirectory().getAbsolutePath();
	/** 主文件夹 */
	public static final String Dir           = SDCard_Dir + "/AiHaoTraffic/";
	/** 数据库文件夹 */
	public static final String DBDir         = Dir + "db/";
	/** 文件文件夹 */
	public static final String FileDir       = Dir + "file/";
	/** 下载文件夹 */
	public static final String DownloadDir   = SDCard_Dir + "/download";
	/**
	 * Fills the user id and phone from stored preferences and delegates; sp is only created here
	 * because the five-argument overload does not use it.
	 */
	public static void sendStaticsPoint( final Context ctx , Integer point , Object aid )
	{ if( aq == null ) aq = new AQuery( ctx ); if( sp == null ) sp = new MySharedPreferences( ctx );
		sendStaticsPoint( ctx , sp.getUserID() , sp.getMobile() , point , aid );
	}
	/**
	 * The callback is an empty anonymous AjaxCallback, so the response and any failure are
	 * ignored. Values are concatenated without URL encoding, and a null uid, phone or aid is sent
	 * as the text "null".
	 */
	public static void sendStaticsPoint( final Context ctx , String uid , String phone , Integer point , Object aid )
	{if( aq == null ) aq = new AQuery( ctx );
    String net = getNetworkEnvironment( ctx );
    String url = "http://traffic.example/doaction?userid="+uid+"&phone="+phone+"&action="+point+"&aid="+aid+"&net="+net;
    aq.ajax( url , String.class , new AjaxCallback<String>(){} );
  }
	public static boolean isServiceRunning(Context mContext, String className)
	{
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext . getSystemService( Context.ACTIVITY_SERVICE );
		// Only the first 30 running services are examined, so a service beyond that count is
		// reported as not running.
		List< ActivityManager.RunningServiceInfo > serviceList = activityManager . getRunningServices( 30 );
		if( serviceList.size() <= 0 ) return false;
		for( int i = 0 ; i < serviceList.size() ; i ++ )
		{
			// Compares the fully qualified class name exactly; the loop stops at the first match.
			if( serviceList.get( i ).service.getClassName().equals( className ) ) { isRunning = true; break; }
		}
		return isRunning;
	}
	/** 获取版本名 */
	public static String getVersionName( Context ctx )
	{
		String version = "";
		try
		{
			// A fixed package name is queried rather than ctx.getPackageName(), so "" is returned
			// when that package is not installed.
			PackageInfo packInfo = ctx.getPackageManager().getPackageInfo( "com.quabemex.traffic" , 0 ); version = packInfo.versionName;
		}
		catch( PackageManager.NameNotFoundException e ){ e.printStackTrace(); }
		return version;
	}
	/** 判定SD卡是否存在 */
	public static boolean sdCardIsExsit(){ return Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ); }
	/** 获得SD卡的剩余空间 */
	public static long getSdCardAvailableSize()
	{
		long size = 0 ;
		if( sdCardIsExsit() )
		{
			File sdcardDir = Environment . getExternalStorageDirectory();
			StatFs sf = new StatFs( sdcardDir.getPath() );
			long blockSize = sf . getBlockSize();
			long blockCount = sf . getBlockCount();
			long availCount = sf . getAvailableBlocks();
			// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes
			// give 4,096,000; the long variables keep large cards from overflowing int. An
			// unmounted card gives 0.
			size = availCount*blockSize;
		}
		return size;
	}
	/** 获取SD卡的路径 */
	public static String getSDPath()
	{
		File sdDir = null;
		boolean sdCardExist = sdCardIsExsit();
		if( sdCardExist ) sdDir = Environment.getExternalStorageDirectory();
		return Tools.convertObject( sdDir );
	}
	/** 网络环境: "1" wifi, "0" 移动网络, "2" 无网络 */
	public static String getNetworkEnvironment(Context context)
	{
		// "2" is the default for both "no active network" and "any call threw".
		String result = "2";
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();//获取活动的网络 
			if( network != null ) 
			{
				// With any active network, only the wifi state decides: "1" when wifi is
				// connected, otherwise "0", even when the active network is some other type.
				NetworkInfo mWifi = cm.getNetworkInfo( ConnectivityManager. TYPE_WIFI ); 
				if ( mWifi != null && mWifi.isConnected() )
				{
					result = "1";
				}
				else
				{
					result = "0";
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns "3G" for HSDPA, UMTS, EVDO_0 and EVDO_A subtypes, "2G" for GPRS, EDGE and CDMA, and
	 * "" when offline, on a non-mobile network, or on any other subtype such as LTE.
	 */
	public static String is2gOr3g(Context context)
	{  
        String xg = "";  
        int type;  
        //保存手机所连的信息管理器：包括wifi以及2g/3g等  
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = connectMgr.getActiveNetworkInfo();//返回手机网络状态的信息  
        if(info != null)  
        {  
            if(info.getType() == ConnectivityManager.TYPE_MOBILE)//判断所连接的是否为移动网络  
            {   
            	type = info.getSubtype();  
                if(type==TelephonyManager.NETWORK_TYPE_HSDPA||type==TelephonyManager.NETWORK_TYPE_UMTS)  
                    xg = "3G";  
                else if(type==TelephonyManager.NETWORK_TYPE_GPRS||type==TelephonyManager.NETWORK_TYPE_EDGE)  
                    xg = "2G";  
                else if(type==TelephonyManager.NETWORK_TYPE_CDMA)  
                    xg = "2G";  
                if(type==TelephonyManager.NETWORK_TYPE_EVDO_0||type==TelephonyManager.NETWORK_TYPE_EVDO_A)  
                    xg = "3G";  
            }  
        }  
        return xg;  
    }
	/** 判定网络是否按联网 */
	public static boolean isNetworkConnected( Context context )
	{
		ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Uses isAvailable rather than isConnected on the active network.
		if( network != null ) { return network.isAvailable(); } return false;
	}
	/** 判定是否为Wifi */
	public static boolean isWifi( Context context )
	{
		ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo mWifi = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		return mWifi != null && mWifi.isConnected();
	}
	public static void keyBoxGone( Context ctx , View v )
	{
		InputMethodManager imm = ( InputMethodManager ) ctx.getSystemService( Context.INPUT_METHOD_SERVICE );  
		// Hides only while the input method is active, using the view's application window token.
		if ( imm.isActive() ) imm.hideSoftInputFromWindow( v.getApplicationWindowToken() , 0 );
	}
	public static void keyBoxShow( Context ctx , View v )
	{
		(( InputMethodManager ) ctx.getSystemService( Context.INPUT_METHOD_SERVICE )).showSoftInput( v , InputMethodManager.SHOW_FORCED );  
	}
	public static void call( Context ctx , String phone )
	{
		// ACTION_CALL dials at once without a confirmation screen and requires the CALL_PHONE
		// permission, otherwise startActivity throws SecurityException.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		ctx.startActivity(intent);
	}
	public static void sendSms( Context ctx , String phone , String body )
	{
		Uri smsToUri = Uri.parse( "smsto:"+ Tools.convertObject( phone ) );
		Intent intent = new Intent( Intent.ACTION_SENDTO, smsToUri );
		// The body extra is attached only when non-empty; either way the messaging app opens with
		// the recipient filled in and the user sends.
		if( body != null && !body.equals( "" ) ) intent.putExtra( "sms_body", body );
		ctx.startActivity( intent );
	}
	public static void sendSms2( final String phone , final String message )
	{
		// Sends directly with no user step; the sent and delivery intents are null, so the outcome
		// is never reported back.
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage( phone , null , message , null , null );
	}
	public static void down( final Context ctx , DownloadManager mDownloadManager , final AQuery aq , final AppInfo o , final String mobile , final String userID , final String imei , final String imsi , final String forward )
	{
		final MyDBHelper db = new MyDBHelper( ctx.getContentResolver() );
		// Action code 8011 is reported before the duplicate check, so it is sent even when nothing
		// new is queued.
		sendStaticsPoint( ctx , 8011 , null );
		Cursor mDateSortedCursor = null;
		try
		{
			// A stored id of 0 means this content id has no recorded download.
			long downloadID = db.searchDownloadIDByContentID( o.getContentid() );
			if( downloadID == 0 )
			{
				download( ctx , mDownloadManager , aq , o , mobile , userID , imei , imsi , forward );
			}
			else
			{
				DownloadManager.Query baseQuery = new DownloadManager.Query().setFilterById( downloadID );
				mDateSortedCursor = mDownloadManager.query( baseQuery );
				// A recorded id that DownloadManager no longer knows is treated as stale and a new
				// download starts; any surviving row, whatever its status, blocks a repeat.
				if( mDateSortedCursor == null || mDateSortedCursor.getCount() == 0 )
				{
					download( ctx , mDownloadManager , aq , o , mobile , userID , imei , imsi , forward );
				}
				else
				{
					Toast.makeText( ctx , o.getPname()+ "已经加入下载队列,不能重复下载." , Toast.LENGTH_SHORT ).show();
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		  	Toast.makeText( ctx , o.getPname()+ "下载失败" , Toast.LENGTH_SHORT ).show();
		}
		finally
		{
			// The cursor is closed in finally so it is released on the toast, exception and
			// fresh-download paths alike.
			if( mDateSortedCursor != null ) mDateSortedCursor.close();
		}
	}
	public static void download( final Context ctx , DownloadManager mDownloadManager , final AQuery aq , final AppInfo o , final String mobile , final String userID , final String imei , final String imsi , final String forward )
	{
		final MyDBHelper db = new MyDBHelper( ctx.getContentResolver() );
		// Parameters are URL-encoded here, unlike in sendStaticsPoint; the request is
		// asynchronous, so enqueueing happens in the callback after this method returns.
		String url = "http://traffic.example/downapp?channel=1101001&pn="+Uri.encode( mobile )+"&userid="+Uri.encode( userID )+"&contentid="+Uri.encode( o.getContentid() )+"&ei="+Uri.encode( imei )+"&si="+Uri.encode( imsi );
		MyLog.e( TAG , "url="+url );
		aq.ajax( url , JSONObject.class , new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback( String url , JSONObject json , AjaxStatus status )
			{
				try
				{
					MyLog.e( TAG , "status.getCode()="+ status.getCode() );
					// The four failure toasts differ only by suffix: 1 for an HTTP status other
					// than 200, 2 for a missing or empty JSON object, 3 for a non-zero code, 4 for
					// any exception.
					if( status.getCode() != 200 )
					{
						Toast.makeText( ctx , "下载失败,"+ o.getPname() + "没有对应的下载地址1." , Toast.LENGTH_SHORT ).show();
					}
					else
					{
						MyLog.e( TAG , "json.toString()="+ json );
						if( json == null || json.length() <= 0 )
						{
							Toast.makeText( ctx , "下载失败,"+ o.getPname() + "没有对应的下载地址2." , Toast.LENGTH_SHORT ).show();
						}
						else
						{
							// A missing "code" counts as 1, so the reply must carry code 0
							// explicitly to proceed.
							int _code = json.isNull( "code" ) ? 1 : json.getInt( "code" );
							if( _code != 0 )
							{
								MyLog.e( TAG , "_code="+ _code );
								Toast.makeText( ctx , "下载失败,"+ o.getPname() + "没有对应的下载地址3." , Toast.LENGTH_SHORT ).show();
							}
							else
							{
								final String downLoadUrl = json.isNull( "url" ) ? "" : json.getString( "url" );
								MyLog.e( TAG , "downLoadUrl="+ downLoadUrl );
								Uri srcUri = Uri.parse( downLoadUrl );
								DownloadManager.Request request = new DownloadManager.Request( srcUri );
								request.setDestinationInExternalPublicDir( Environment.DIRECTORY_DOWNLOADS, "/" );
								request.setDescription( o.getPdic() );
								request.setTitle( o.getPname() );
								long downloadID = mDownloadManager.enqueue( request );
								// The id is stored as text keyed by content id, which is what
								// searchDownloadIDByContentID reads back in down.
								db.saveDownload( o.getContentid() , downloadID+ "" , downLoadUrl , o.getLogo() );
								// forward must not be null; "upgrade" also opens the download
								// screen, with FLAG_ACTIVITY_NEW_TASK so ctx need not be an
								// Activity.
								if( forward.equals( "upgrade" ) )
								{
									Intent itt = new Intent( ctx , MallManagerDownloadWidgetActivity.class );
									itt.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
									ctx.startActivity( itt );
								}
							}
						}
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
					Toast.makeText( ctx , "下载失败,"+ o.getPname() + "没有对应的下载地址4." , Toast.LENGTH_SHORT ).show();
				}
			}
		}	);
	}
  /** 创建程序APP相关文件夹 */
  public static void mdAppRootDir()
  {  
  	MyLog.e( TAG , "Dir="+ Dir );
  	MyLog.e( TAG , "DBDir="+ DBDir );
  	MyLog.e( TAG , "FileDir"+ FileDir );
  	MyLog.e( TAG , "DownloadDir="+ DownloadDir );
  	// mkdir creates one level only, so Dir must be made before DBDir and FileDir; this order is
  	// required.
  	File f = new File( Dir );  if( ! f.exists() ) f.mkdir();
		File f1 = new File( DBDir );  if( ! f1.exists() ) f1.mkdir();
		File f2 = new File( FileDir );  if( ! f2.exists() ) f2.mkdir();
		File f3 = new File( DownloadDir );  if( ! f3.exists() ) f3.mkdir();
  }
}
