/*
 * Runs the personal-center settings screen: it shows the stored mobile number and routes button
 * taps to going back, logging out, opening the suggestion or question screens, or checking for an
 * app update. The update check posts the installed package name and version as JSON. On an HTTP
 * 200 reply whose "code" is 0, it builds an AppInfo from the first entry of "p" and offers to
 * download it through AndroidTools.down, using the DownloadManager made in onCreate. Logout clears
 * the session fields in MySharedPreferences, stops three services, shows a login dialog and
 * finishes MainActivity through its static reference. CreateProgressDialog and closeDialog share
 * the single pDialog field.
 */
package com.quabemex.traffic.me.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MainActivity;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.General;
import com.quabemex.traffic.util.LoginDialog;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.service.PushService;
import com.quabemex.traffic.util.service.SmsService1;
import com.quabemex.traffic.util.service.TrafficService;
import com.quabemex.traffic.view.self.MySelfInfoDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人中心-设置
 *
 */
public class MeSetupActivity extends Activity implements View.OnClickListener {
	private static final String TAG = MeSetupActivity.class
			.getSimpleName();
	/**
	 * Set to the newest instance in onCreate and never cleared in this class, so other classes can
	 * reach the screen statically.
	 */
	public static MeSetupActivity reference=null;
	AQuery aq;
	Button backBtn, exit, sendSuggest,versionUpdate,question;
	TextView user;
	
	MySharedPreferences sp;
	DownloadManager mDownloadManager;
	/**
	 * Holds only the latest progress dialog; it keeps pointing at the dialog after dismissal, so
	 * closeDialog may dismiss the same dialog again.
	 */
	ProgressDialog pDialog = null;
	General G;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		reference=this;
		setContentView(R.layout.me_setup);

		// sp must exist before user.setText reads the stored mobile number further down.
		sp = new MySharedPreferences(MeSetupActivity.this);
		aq = new AQuery(this);
		G = new General(this);
		// Kept for the upgrade download started from showVersionUpdateDialog.
		mDownloadManager = new DownloadManager(getContentResolver(),getPackageName());
		
		backBtn = (Button) findViewById(R.id.backBtn);
		exit = (Button) findViewById(R.id.exit);
		sendSuggest=(Button) findViewById(R.id.sendSuggest);
		versionUpdate=(Button)findViewById(R.id.versionUpdate);
		question=(Button)findViewById(R.id.question);
		user=(TextView)findViewById(R.id.user);
		user.setText(sp.getMobile());
		
		backBtn.setOnClickListener(this);
		exit.setOnClickListener(this);
		sendSuggest.setOnClickListener(this);
		versionUpdate.setOnClickListener(this);
		question.setOnClickListener(this);
		
	}

	/**
	 * Dispatches on view id, and any other id is ignored.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			exit();
		} else if (v.getId() == R.id.exit) {
			showExitDialog(v);
		} else if (v.getId() == R.id.sendSuggest) {
			startActivity(new Intent(MeSetupActivity.this, SuggestAct.class));
	        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else if (v.getId() == R.id.versionUpdate) {
			versionCheck();
			// Sends statistics point 8038 with the user id and mobile right after versionCheck
			// queues its request, without waiting for the reply.
			AndroidTools.sendStaticsPoint(MeSetupActivity.this, sp.getUserID(),sp.getMobile(), 8038, null);
		}else if (v.getId() == R.id.question) {
			startActivity(new Intent(MeSetupActivity.this, QuestionActivity.class));
	        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	

	/**
	 * The negative button only dismisses the dialog; all logout work happens in the positive
	 * listener.
	 */
	private void showExitDialog(View attachView) {
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("退出");
		alertBuilder.setMessage("您确认要退出系统吗?");
		alertBuilder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Sent before the fields are cleared because sp.getUserID() must still
						// return the logged-in id; after setUserID("") it would be empty.
						AndroidTools.sendStaticsPoint(MeSetupActivity.this, sp.getUserID(),
								null, 8035, null);
						sp.setUserID("");
						sp.setMobile("");
						sp.setTotalFlow("");
						sp.setUseFlow("");
						sp.setAreaID("");
						// The day field is reset to "1" rather than to an empty string like the
						// other fields.
						sp.setDay("1");
						sp.setAlreadyValid(false);
						sp.setLogin(false);
						
						stopService(new Intent(MeSetupActivity.this,TrafficService.class));
						stopService(new Intent(MeSetupActivity.this,PushService.class));
						stopService(new Intent(MeSetupActivity.this,SmsService1.class));
						MyApplication.myApp.setLogin("login");
						LoginDialog loginDialog=new LoginDialog(MeSetupActivity.this,R.style.loginDialog);
						loginDialog.show();
						// Requires MainActivity.reference to be set, or this throws
						// NullPointerException. This activity itself stays open under the login
						// dialog.
						MainActivity.reference.finish();
					}
				});
		alertBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertBuilder.create().show();
	}
	
	private void versionCheck(){
		// Without a network it shows a toast and sends no request, so no progress dialog appears.
		if (!AndroidTools.isNetworkConnected(this)) {
			showToast("请先连接网络");
		} else {
			// Shown before the request; the callback closes it first thing, whatever the outcome.
			CreateProgressDialog("正在检测是否有新版本...");
			String url = "http://mall.example/updatelist?userid="+ sp.getUserID();
			// Any exception while reading package info or building the JSON is reported as
			// "already the latest version", not as a failure.
			try {
				PackageInfo pki = getPackageManager().getPackageInfo(getPackageName(), 0);
				if (pki != null&&!pki.versionName.equals("")) {
					String packagename = pki.packageName;
					String version =pki.versionName;
					// Example body: {"p":[{"packagename":"<this app>","ver":"1.2"}]}, sent as the
					// single form parameter "data".
					JSONObject data = new JSONObject();
					JSONArray jArr = new JSONArray();
					JSONObject o = new JSONObject();
					o.put("packagename", packagename);
					o.put("ver", version);
					jArr.put(o);
					data.put("p", jArr);
					MyLog.e(TAG, "data=" + data.toString());
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("data", data);
					aq.ajax(url,params,JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url,JSONObject json,AjaxStatus status) {
							try {
								closeDialog();
								MyLog.e(TAG, "status.getCode()=" + status.getCode());
								// A non-200 status gives the retry toast. A 200 with a null or
								// empty body means no update.
								if (status.getCode() == 200) {
									if (json == null||json.length() <= 0) {
										showToast("您使用的已经是最新版本.");
									} else {
										MyLog.e(TAG, "json=" + json);
										// Defaults to 1, so a reply without "code" is treated like
										// any nonzero code: no update.
										int code = 1;
										if (!json.isNull("code")) {
											code = json.getInt("code");
										}
										if (code == 0) {
											JSONArray jArr = null;
											if (!json.isNull("p")) {
												jArr = json.getJSONArray("p");
											}
											if (jArr != null&& jArr.length() > 0) {
												// Only the first entry is used, matching the single
												// package sent. Missing string fields become "",
												// missing numbers 0, and a missing tagid becomes
												// "1".
												JSONObject jo = jArr.getJSONObject(0);
												AppInfo o = new AppInfo();
												o.setPid(jo.isNull("pid") ? "": jo.getString("pid"));
												o.setPname(jo.isNull("pname") ? "": jo.getString("pname"));
												o.setPackageName(jo.isNull("package") ? "": jo.getString("package"));
												o.setLogo(jo.isNull("logo") ? "": jo.getString("logo"));
												o.setContentid(jo.isNull("contentid") ? "": jo.getString("contentid"));
												o.setPdic(jo.isNull("pdic") ? "": jo.getString("pdic"));
												o.setVer(jo.isNull("ver") ? "": jo.getString("ver"));
												o.setPic_a(jo.isNull("pic_a") ? "": jo.getString("pic_a"));
												o.setPic_b(jo.isNull("pic_b") ? "": jo.getString("pic_b"));
												o.setPic_c(jo.isNull("pic_c") ? "": jo.getString("pic_c"));
												o.setPic_d(jo.isNull("pic_d") ? "": jo.getString("pic_d"));
												o.setAppsize(jo.isNull("appsize") ? 0: jo.getLong("appsize"));
												o.setMinsdk(jo.isNull("minsdk") ? 0: jo.getInt("minsdk"));
												o.setCommentcount(jo.isNull("commentcount") ? 0: jo.getInt("commentcount"));
												o.setDownloadcount(jo.isNull("downloadcount") ? 0: jo.getInt("downloadcount"));
												o.setUploadtime(jo.isNull("uploadtime") ? "": jo.getString("uploadtime"));
												o.setShareURL(jo.isNull("wapurl") ? "": jo.getString("wapurl"));
												o.setTagid(jo.isNull("tagid") ? "1": jo.getString("tagid"));
												showVersionUpdateDialog(o);
											} else {
												showToast("您使用的已经是最新版本.");
											}
										} else {
											showToast("您使用的已经是最新版本.");
										}
									}
								} else {
									showToast("检查更新失败,请稍后重试.");
								}
							} catch (Exception e) {
								e.printStackTrace();
								showToast("检查更新失败,请稍后重试.");
							}
						}
					});
				} else {
					showToast("您使用的已经是最新版本.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("您使用的已经是最新版本.");
			}
		}
	}
	/**
	 * o is final so the confirm listener can pass it to AndroidTools.down, along with the mobile,
	 * user id, General.imei, General.imsi and the "upgrade" tag.
	 */
	private void showVersionUpdateDialog(final AppInfo o){
		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("版本更新");
		alertBuilder.setMessage("检测到最新版本,是否现在进行升级更新?");
		alertBuilder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AndroidTools.down(getApplicationContext(),mDownloadManager,aq, o, sp.getMobile(),sp.getUserID(), General.imei, General.imsi, "upgrade");
			}
		});
		alertBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}
	private void CreateProgressDialog(String msg) {
		// Dismisses any earlier dialog before the field is overwritten; otherwise that dialog
		// would stay on screen with no reference to close it.
		closeDialog();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		// Back can cancel the dialog but an outside touch cannot. Cancelling only hides it: the
		// request keeps running and its callback still shows a toast.
		pDialog.setCancelable(true);
		pDialog.setInverseBackgroundForced(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		pDialog.show();
	}
	private void closeDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}
	private void showToast(String msg) {
		Toast.makeText(MeSetupActivity.this, msg,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shared by the back button and the hardware back key, so both close the screen with the same
	 * top-slide animation.
	 */
	private void exit() {
		finish();
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of back is consumed; held-key repeats and the key-up event fall
		// through to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			exit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The lifecycle overrides below only log the state change before delegating to the superclass.
	 */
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
		super.onDestroy();
	}
}
