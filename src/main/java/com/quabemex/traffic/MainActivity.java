/*
 * Hosts the app's three tabs inside one ActivityGroup. When a tab is chosen, the decor view of a
 * locally started sub-activity is swapped into mainContainer. Tab clicks, and an incoming intent
 * whose forward extra is "goMall", go through setTabSelection, which updates the icons and starts
 * TrafficActivity, MallActivity or MeActivity. The third tab opens only when stored preferences
 * show a validated login; otherwise a LoginDialog appears. The back key asks for confirmation
 * before finishing, and versionCheck queries an update service and can offer to download a newer
 * build.
 */
package com.quabemex.traffic;

import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.mall.action.MallActivity;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.me.action.MeActivity;
import com.quabemex.traffic.traffic.action.TrafficActivity;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.General;
import com.quabemex.traffic.util.LoginDialog;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.broadcast.MyBroadcast;
import com.quabemex.traffic.view.self.MySelfInfoDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActivityGroup {
	private final static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Set in onCreate to the latest instance so other code can reach it statically; nothing here
	 * clears it.
	 */
	public static MainActivity reference;
	MySharedPreferences sp;
	LoginDialog loginDialog;
	General G;
	/**
	 * -1 means no tab is shown yet, so the first setTabSelection(0) is not skipped.
	 */
	int currIndex = -1;
	
	LinearLayout	mainContainer;
	TextView		tabTraffic, tabMarket, tabMe;
	
	
	DownloadManager mDownloadManager;
	AQuery aq;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
		 
		// Resets the application's login state each time this activity is created.
		MyApplication.myApp.setLogin("noLogin");
		
		reference = this;
		
		sp = new MySharedPreferences(this);
		G = new General(this);
		aq = new AQuery(this);
		
		initViews();
		// The traffic tab opens first.
		setTabSelection(0);
	}
	
	private void initViews(){
		mainContainer = (LinearLayout) findViewById(R.id.mainContainer);
		tabTraffic = (TextView) findViewById(R.id.tabTraffic);
		tabMarket = (TextView) findViewById(R.id.tabMartket);
		tabMe = (TextView) findViewById(R.id.tabMe);
		
		tabTraffic.setOnClickListener(listener);
		tabMarket.setOnClickListener(listener);
		tabMe.setOnClickListener(listener);
	}
	
	private void setTabSelection(int idx) {
		// Re-selecting the current tab does nothing, which avoids rebuilding the container.
		if (idx == currIndex) {
			return;
		}

		clearSelection(idx);
		
		Intent itt = null;

		if (idx == 0) {
			currIndex = idx;
			itt = new Intent(this, TrafficActivity.class);
		} else if (idx == 1) {
			currIndex = idx;
			itt = new Intent(this, MallActivity.class);
		} else if (idx == 2) {
			currIndex = idx;
			itt = new Intent(this, MeActivity.class);
		}

		mainContainer.removeAllViews();
		// The id, for example "1subactivity", gives each tab its own record in the
		// LocalActivityManager. The returned window's decor view replaces whatever the container
		// held.
		Window subActivity = getLocalActivityManager().startActivity(idx + "subactivity", itt);
		mainContainer.addView(subActivity.getDecorView());
	}
	
	/**
	 * Resets all three icons to normal, then sets the focus icon for index 0, 1 or 2 only.
	 */
	private void clearSelection(int index) {
		tabTraffic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_traffic_normal, 0, 0);
		tabMarket.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_app_normal, 0, 0);
		tabMe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_me_normal, 0, 0);

		if (index == 0) {
			tabTraffic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_traffic_focus, 0, 0);
		} else if (index == 1) {
			tabMarket.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_app_focus, 0, 0);
		} else if (index == 2) {
			tabMe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_me_focus, 0, 0);
		}
	}
	
	/**
	 * Runs only with a network connection. It sends the package name and version name as JSON
	 * under the "data" parameter. If the reply is HTTP 200 with code 0 and a non-empty "p" array,
	 * it builds an AppInfo from the first entry and offers an update.
	 */
	private void versionCheck(){
		if(AndroidTools.isNetworkConnected(MainActivity.this)){
			String url="http://update.example/updatelist?userid=" + sp.getUserID();
			
	    	try {
				PackageInfo pki = getPackageManager().getPackageInfo(getPackageName(), 0);
				if (pki != null) {
					// An empty versionName skips the request.
					if (!pki.versionName.equals("")) {
						String packagename = pki.packageName;
						String version = pki.versionName;
						
						JSONObject p = new JSONObject();
						JSONArray jArr = new JSONArray();
						JSONObject o = new JSONObject();
						o.put("packagename", packagename);
						o.put("ver", version);
						jArr.put(o);
						p.put("p", jArr);
						
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("data", p);

						aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								try{
									if(status.getCode() == 200 && json != null && json.length() > 0){
										// A missing "code" counts as 1, so no update is offered.
										int code = json.isNull("code")?1:json.getInt("code");
										
										if(code == 0){
											JSONArray jArr  =json.isNull("p")?null:json.getJSONArray("p");
											if (jArr != null && jArr.length() > 0) {
												JSONObject jo = jArr.getJSONObject(0);
												AppInfo o = new AppInfo();
												// Missing string fields become "", numeric fields
												// become 0, and tagid defaults to "1".
												o.setPid(jo.isNull("pid")?"":jo.getString("pid"));
												o.setPname(jo.isNull("pname")?"":jo.getString("pname"));
												o.setPackageName(jo.isNull("package")?"":jo.getString("package"));
												o.setLogo(jo.isNull("logo")?"":jo.getString("logo"));
												o.setContentid(jo.isNull("contentid")?"":jo.getString("contentid"));
												o.setPdic(jo.isNull("pdic")?"":jo.getString("pdic"));
												o.setVer(jo.isNull("ver")?"":jo.getString("ver"));
												o.setPic_a(jo.isNull("pic_a")?"":jo.getString("pic_a"));
												o.setPic_b(jo.isNull("pic_b")?"":jo.getString("pic_b"));
												o.setPic_c(jo.isNull("pic_c")?"":jo.getString("pic_c"));
												o.setPic_d(jo.isNull("pic_d")?"":jo.getString("pic_d"));
												o.setAppsize(jo.isNull("appsize")?0:jo.getLong("appsize"));
												o.setMinsdk(jo.isNull("minsdk")?0:jo.getInt("minsdk"));
												o.setCommentcount(jo.isNull("commentcount")?0:jo.getInt("commentcount"));
												o.setDownloadcount(jo.isNull("downloadcount")?0:jo.getInt("downloadcount"));
												o.setUploadtime(jo.isNull("uploadtime")?"":jo.getString("uploadtime"));
												o.setShareURL(jo.isNull("wapurl")?"":jo.getString("wapurl"));
												o.setTagid(jo.isNull("tagid") ? "1" : jo.getString("tagid"));
												
												showVersionUpdateDialog(o);
											}
											
										}
									}
								}catch(Exception e){
									// Malformed JSON is only printed, so no dialog appears.
									e.printStackTrace();
								}
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the confirm button starts the download, tagged "upgrade"; cancel just closes the
	 * dialog.
	 */
	private void showVersionUpdateDialog(final AppInfo o){
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("版本更新");
		alertBuilder.setMessage("检测到最新版本,是否现在进行升级更新?");
		
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AndroidTools.down(getApplicationContext(), mDownloadManager, aq,  o, sp.getMobile(), sp.getUserID(),General.imei, General.imsi, "upgrade");
			}
		});
		
		alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}
	
	/**
	 * Confirm finishes this activity; cancel leaves everything as it was.
	 */
	public void showQuitDialog() {
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("退出");
		alertBuilder.setMessage("您确认要退出系统吗?");
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertBuilder.create().show();
	}
	
	 private void exit()
	 {	
		 finish();
	 }
	 
	 @Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first, unrepeated down event of a back press is consumed, so holding the key
		// does not stack dialogs. Every other key goes to the default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
			showQuitDialog();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	 }
	 
	 @Override
	 protected void onNewIntent(Intent intent) {
		MyLog.e(TAG, "onNewIntent");
		
		super.onNewIntent(intent);
		String forward = intent.getStringExtra("forward");
		MyLog.e(TAG, "forward="+forward);
		// Only forward "goMall" is acted on; a null, empty or other value leaves the tab
		// unchanged.
		if(forward!=null && !forward.equals("")){
			if(forward.equals("goMall")){
				setTabSelection(1);//跳转至电子商城
			}
		}
	 }
	 
	 @Override
	 public void onStart() {
		 MyLog.e(TAG, "onStart");
			super.onStart();
		}

	 @Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		
		// The destroy broadcast goes out before any teardown.
		MyBroadcast.sendMainActivityDestroyBroadcast(MainActivity.this);
		// Cache cleanup runs only when this is the task's root activity. It runs in the
		// background, with a trigger size of 3,000,000 bytes and a target size of 2,000,000.
		if (isTaskRoot()) {  
			long triggerSize = 3000000;
            long targetSize = 2000000;
            AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
        }
		super.onDestroy();
	}
	
	/**
	 * 底部菜单监听器
	 */
	 View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.tabTraffic) {
					setTabSelection(0);
				}
				else if (v.getId() == R.id.tabMartket) {
					setTabSelection(1);
				}
				else if (v.getId() == R.id.tabMe) {
					
					// There are three cases. A user id, a mobile and the validated flag open the
					// Me tab. A mobile and a pass code without validation show the login dialog.
					// Anything else shows the login dialog centered.
					if(!sp.getUserID().equals("") && !sp.getMobile().equals("") && sp.getAlreadyValid()){
						setTabSelection(2);
					}else if(!sp.getMobile().equals("") && !sp.getPassCode().equals("") && !sp.getAlreadyValid()){
						loginDialog = new LoginDialog(MainActivity.this, R.style.loginDialog);
						loginDialog.show();
					}else{
						loginDialog = new LoginDialog(MainActivity.this, R.style.loginDialog);
						loginDialog.getWindow().setGravity(Gravity.CENTER);
						loginDialog.show();
					}
					
				}
			}
		};
	
}
