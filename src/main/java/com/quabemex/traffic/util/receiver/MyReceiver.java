/*
 * Handles boot, unlock and connectivity broadcasts by starting the download-restart service and,
 * when needed, the traffic service. The push service is started while the network is up and
 * stopped while it is down. Package add and remove broadcasts instead start PackageArrangeService
 * to rebuild the installed app list.
 */
package com.quabemex.traffic.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.service.PackageArrangeService;
import com.quabemex.traffic.util.service.PushService;
import com.quabemex.traffic.util.service.RestartDownloadService;
import com.quabemex.traffic.util.service.TrafficService;

public class MyReceiver extends BroadcastReceiver{
	MySharedPreferences sp;
	private String TAG = MyReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		sp = new MySharedPreferences(context);
		String action = intent.getAction();
		MyLog.e(TAG, "onReceive.action="+action);
		if(action.equals("android.intent.action.BOOT_COMPLETED")
				||action.equals("android.intent.action.USER_PRESENT")
				||action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			// Both stored values must be non-empty; if either user ID or mobile is an empty
			// string, the restart is skipped.
			if(!sp.getUserID().equals("") && !sp.getMobile().equals("")){
				Intent service = new Intent(context,RestartDownloadService.class);
				context.startService(service);
			}
			// The running check avoids a second start; the login flag and both identifiers are
			// also required.
			if(!AndroidTools.isServiceRunning(context,TrafficService.class.getName()) && sp.getLogin() && !sp.getUserID().equals("") && !sp.getMobile().equals("")){
				Intent itt = new Intent(context,TrafficService.class);
				context.startService(itt);
			}
			MyLog.e(TAG, "AndroidTools.isNetworkConnected(context)="+AndroidTools.isNetworkConnected(context));
			if(AndroidTools.isNetworkConnected(context)){
				if(!AndroidTools.isServiceRunning(context,PushService.class.getName())){
					Intent itt = new Intent(context,PushService.class);
					context.startService(itt);
				}
			}else{
				// Runs on every offline broadcast; stopService on a service that is not running
				// has no effect.
				Intent itt = new Intent(context,PushService.class);
				context.stopService(itt);
			}
		}else if(action.equals(Intent.ACTION_PACKAGE_ADDED)||action.equals(Intent.ACTION_PACKAGE_REMOVED)){
			Intent itt = new Intent(context,PackageArrangeService.class);
			context.startService(itt);
		}
	}
	
}
