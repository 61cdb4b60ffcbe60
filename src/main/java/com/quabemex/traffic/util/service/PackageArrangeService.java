/*
 * Rebuilds the list of user-installed apps and hands it to the application object. For each
 * installed package without the system flag, it stores the package name, version name, version
 * code as text and display label in a Hashtable and appends it in order. The finished list
 * replaces the app-wide one in a single call, even when it is empty.
 */
package com.quabemex.traffic.util.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.Tools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PackageArrangeService extends IntentService{

	private static final String TAG = PackageArrangeService.class.getSimpleName();
	public PackageArrangeService(){
		super("PackageArrangeService");
	}
	@Override
	public IBinder onBind(Intent intent) {
		MyLog.e(TAG, "onBind");
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		MyLog.e(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MyLog.e(TAG, "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.e(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
		MyLog.e(TAG, "setIntentRedelivery");
	}
	
	@Override
	public void onHandleIntent(Intent intent) {
		ArrayList<Hashtable<String,String>> list = new ArrayList<Hashtable<String,String>>();
		// Flags 0 asks for no extra package details, since only the basic fields read below are
		// used.
		List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
		if(packageInfos!=null && packageInfos.size()>0){
			for(PackageInfo ps:packageInfos){
				String pname = ps.packageName;
				String version = ps.versionName;
				String name = ps.applicationInfo.loadLabel(getPackageManager()).toString();
				int versionCode = ps.versionCode;
				// FLAG_SYSTEM is a single bit, so the masked value is 0 for non-system apps and
				// positive otherwise.
				if((ps.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0){
					//如果不是自带
					Hashtable<String,String> ht = new Hashtable<String,String>();
					ht.put("packageName", pname);
					ht.put("versionName", Tools.convertObject(version));
					// The version code is stored as decimal text, so 12 becomes "12".
					ht.put("versionCode", versionCode+"");
					ht.put("name", name);
					list.add(ht);
				}
			}
		}
		MyApplication.myApp.setAlreadApp(list);
	}
	@Override
	public void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
	}

}
