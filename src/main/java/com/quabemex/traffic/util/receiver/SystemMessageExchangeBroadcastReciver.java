/*
 * Relays the main activity's destroy broadcast to the ISystemMessageExchange given at
 * construction. It asks that holder to stop its threads first, then its content observers, then to
 * unregister its broadcast receivers.
 */
package com.quabemex.traffic.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.broadcast.MyBroadcast;

public class SystemMessageExchangeBroadcastReciver extends BroadcastReceiver{

	ISystemMessageExchange sme;
	private String TAG = SystemMessageExchangeBroadcastReciver.class.getSimpleName();
	public SystemMessageExchangeBroadcastReciver(ISystemMessageExchange sme){
		this.sme = sme;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(MyBroadcast.MAINACTIVITYDESTROYBROADCAST)){
			MyLog.e(TAG, "onReceive:com.quabemex.traffic.MainActivity.destroy");
			// With a null holder the broadcast does nothing, and other actions are ignored.
			if(sme != null){
				sme.removeThreadOrRunnable();
				sme.removeContentObserver();
				sme.removeBroadcastReceiver();
			}
		}
	}

}
