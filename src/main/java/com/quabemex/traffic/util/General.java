/*
 * Gathers device and app facts into static fields: SIM identifiers, build brand, model and OS
 * release, package version, and a channel string read from the assets. getInstance keeps one
 * shared instance built from the first Context it receives. The constructor runs the readers in a
 * fixed order; a failure in readSim is logged and the rest continue, but if getPackageInfo throws,
 * none of the readers run. Any value not read keeps its "" or 0 default, and because the
 * constructor is public, another new General overwrites the statics.
 */
package com.quabemex.traffic.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 读取通用信息,如IMEI,手机品牌,手机型号,版本号,等等
 */
public class General
{
	private static final String TAG = General.class.getSimpleName();
	
	static Context ctx;
	PackageManager pkm;
	PackageInfo pki;
	public static String            imei         = "";
	public static String            iccid         = "";
	public static String            imsi         = "";
	public static String            brand          = "";
	public static String            model          = "";
	public static String            os             = "";
	public static String            channel      = "";
	public static String            versionName  = "";
	public static int               versionCode  = 0;
	/**
	 * An instance field, unlike the others, so only the instance whose readSim ran holds the
	 * network type.
	 */
	public        int               netWorkType  = 0;
	private static General G;
	public static General getInstance( Context context )
	{
		if( G == null ) G = new General( context );  return G;
	}
	public General( Context context  )
	{
		try
		{
			/** 上下文对象 */
			ctx = context;
			
			pkm      = context.getPackageManager();
			pki      = pkm.getPackageInfo( context.getPackageName() , 0 );
			
			try{ readSim(); }
			catch( Exception e ){ MyLog.e(TAG, "General.readSim.Exception="+ e.getMessage() ); }
			readPhoneBrandAndPhoneModel();
			readPackageInfo();
			readChannel();
		}
		catch( Exception e ){e.printStackTrace();}
	}
	private void readSim( )
	{
		TelephonyManager tm = ( TelephonyManager ) ctx.getSystemService( Context.TELEPHONY_SERVICE );
		// Identifiers are read only when the SIM is READY; an absent SIM or any other state leaves
		// them at "". Missing phone-state permission makes these calls throw, which the
		// constructor's catch around readSim logs.
		if( tm.getSimState() == TelephonyManager.SIM_STATE_READY )
	  {
			imei        = Tools.convertObject( tm.getDeviceId() );
			iccid        = Tools.convertObject( tm.getSimSerialNumber() );
			imsi        = Tools.convertObject( tm.getSubscriberId() );
			netWorkType = tm.getNetworkType();
	  }
		else if( tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT )
		{
		}
	}
	private void readPhoneBrandAndPhoneModel( )
	{
		brand          = Tools.convertObject( Build.BRAND );
		model          = Tools.convertObject( Build.MODEL );
		os             = Tools.convertObject( Build.VERSION.RELEASE );
	}
	private void readPackageInfo( )
	{
		// Each value is copied only when usable: a non-empty name, a code other than -1.
		if( pki != null && ! pki.versionName.equals( "" ) ) versionName = pki.versionName;
		if( pki != null && pki.versionCode != -1 ) versionCode = pki.versionCode;
	}
	private void readChannel( )
	{
		try
		{
			// Lines of assets/channel.txt are joined with no separator and then trimmed; a missing
			// file is logged and leaves channel as "".
			InputStream is = ctx.getAssets().open( "channel.txt" );
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader( new InputStreamReader( is , "utf-8" ) );
			String line = null;
			while( ( line = br.readLine() ) != null ) sb.append( line );
			br.close();
			channel = Tools.convertObject( sb ).trim();
		}
		catch( Exception e ){ MyLog.e(TAG, "General.readChannel.Exception="+ e.getMessage() ); }
	}
}
