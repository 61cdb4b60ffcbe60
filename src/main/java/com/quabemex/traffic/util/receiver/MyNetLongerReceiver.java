/*
 * Starts NetLongerService on every connectivity-change broadcast, so that service can close
 * today's open network session and open a new one.
 */
package com.quabemex.traffic.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.service.NetLongerService;

public class MyNetLongerReceiver extends BroadcastReceiver{
	MySharedPreferences sp;
	private String TAG = MyNetLongerReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		sp = new MySharedPreferences(context);
		String action = intent.getAction();
		MyLog.e(TAG, "onReceive.action="+action);
		// Other actions are ignored, and no extras are passed, because the service reads the
		// current network state itself.
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			Intent itt = new Intent(context,NetLongerService.class);
			context.startService(itt);
		}
	}
	
}
