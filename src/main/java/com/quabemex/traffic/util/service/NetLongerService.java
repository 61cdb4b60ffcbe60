/*
 * Records the day's network-connection sessions in the database. Each handled intent logs today's
 * sessions, then closes today's open session by stamping its end time. If the device is connected,
 * it then opens a new session with the current time, today's date and a network-type flag.
 * IntentService runs this on its worker thread, so queued intents are handled one after another.
 */
package com.quabemex.traffic.util.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.quabemex.traffic.traffic.bean.NetLonger;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.providers.MyDBHelper;

import java.util.ArrayList;

public class NetLongerService extends IntentService{

	private static final String TAG = NetLongerService.class.getSimpleName();
	public NetLongerService(){
		super("NetLongerService");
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
		MyLog.e(TAG, "onHandleIntent");
		MyDBHelper db = new MyDBHelper(this.getContentResolver());
		String day = DateTool.getCurrentDay();
		ArrayList<NetLonger> list = db.searchNetLonger(day);
		if (null!=list && list.size() > 0) {
			for(NetLonger bean : list){
				MyLog.e(TAG, "bean.toString()="+bean.toString());
			}
		}
		// When a session for today is returned, it gets the current time as its end and is updated
		// by its id as a string; when null, nothing is closed.
		NetLonger bean = db.searchNetLongerByState(day);
		if(bean != null){
			//更新网络时间的结束时间
			bean.setEndTime(DateTool.getCurAllTime());
			db.updateEndNetLonger(bean, bean.getId()+"");
		}
		// Closing runs before opening, so the session created below is never the one ended above
		// in the same call.
		boolean connected = AndroidTools.isNetworkConnected(this);
		if (connected) {
			//判断网络类型
			String net = "0";
			if(AndroidTools.isWifi(this)){
				net = "1";
			}
			NetLonger _bean = new NetLonger();
			_bean.setFromTime(DateTool.getCurAllTime());
			_bean.setDate(DateTool.getCurrentDay());
			_bean.setNet(net);
			db.saveFromNetLonger(_bean);
		}
	}

	@Override
	public void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
	}

}
