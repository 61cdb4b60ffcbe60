package com.quabemex.traffic.me.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.me.bean.WoInfo;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.Constant;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.util.providers.MyPushColumns;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import org.json.JSONObject;

public class MeActivity extends Activity {

	public static MeActivity meActivity;
	private static final String TAG = MeActivity.class.getSimpleName();

	AQuery aq;
	MySharedPreferences sp;
	MyDBHelper db;

	TextView titleTv, mobileTV;
	ImageView roundAvatar;
	TextView rankTV;
	TextView checkinBtn;
	TextView wobiTv, wodouTv;
	TextView trafficTV, smsTV;
	TextView couponLay, giftLay, shareLay;
	LinearLayout pushLay, trafficLay, smsLay;
	TextView pushTV;

	WoInfo bean;
	ProgressDialog pDialog = null;

	ReceiverContent content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me);
		MyLog.e(TAG, "onCreate");
		meActivity = this;

		sp = new MySharedPreferences(this);
		aq = new AQuery(this);
		db = new MyDBHelper(this.getContentResolver());

		initView();
		initShare();
	}

	public void initView() {

		titleTv = (TextView) findViewById(R.id.titleTv);
		roundAvatar = (ImageView) findViewById(R.id.roundAvatar);
		rankTV = (TextView) findViewById(R.id.rankTV);
		mobileTV = (TextView) findViewById(R.id.mobileTV);

		checkinBtn = (TextView) findViewById(R.id.checkinBtn);
		wobiTv = (TextView) findViewById(R.id.wobiTv);
		wodouTv = (TextView) findViewById(R.id.wodouTv);

		pushLay = (LinearLayout) findViewById(R.id.pushLay); // 推送记录
		pushTV = (TextView) findViewById(R.id.pushTV);
		trafficLay = (LinearLayout) findViewById(R.id.trafficLay);
		trafficTV = (TextView) findViewById(R.id.trafficTV);
		smsLay = (LinearLayout) findViewById(R.id.smsLay);
		smsTV = (TextView) findViewById(R.id.smsTV);
		couponLay = (TextView) findViewById(R.id.couponLay);
		giftLay = (TextView) findViewById(R.id.giftLay);
		shareLay = (TextView) findViewById(R.id.shareLay);

		titleTv.setOnClickListener(clickListener);
		roundAvatar.setOnClickListener(clickListener);
		checkinBtn.setOnClickListener(clickListener);

		wodouTv.setOnClickListener(clickListener);
		wobiTv.setOnClickListener(clickListener);
		pushLay.setOnClickListener(clickListener);
		trafficLay.setOnClickListener(clickListener);
		smsLay.setOnClickListener(clickListener);
		couponLay.setOnClickListener(clickListener);
		giftLay.setOnClickListener(clickListener);
		shareLay.setOnClickListener(clickListener);

		mobileTV.setText(sp.getMobile());
		
		load17Wo();
		
		new getPushCountTask().execute(sp.getMobile());
		
		// 注册数据库内容观察者
		registerObserver();

	}

	private void bindMoreView() {
		if (bean != null) {
			rankTV.setText("LV" + bean.getLevel());

			if (bean.getIsMark().equals("true")) {// 已经签到
				checkinBtn.setText("已经签到");
				checkinBtn.setBackgroundResource(R.drawable.bg_checkun);
				checkinBtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_checkun, 0, 0, 0);
				checkinBtn.setTextColor(Color.parseColor("#456eca"));
			} else {
				checkinBtn.setText("点击签到");
				checkinBtn.setBackgroundResource(R.drawable.bg_checkin);
				checkinBtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_checkin, 0, 0, 0);
				checkinBtn.setTextColor(Color.parseColor("#ffffff"));
			}

			String wobi = "&nbsp;&nbsp;<font color=\"#000000\">沃币</font>&nbsp;&nbsp;<font color=\"#5c86de\" size=\"12px\">"
					+ bean.getCoin() + "</font>";
			wobiTv.setText(Html.fromHtml(wobi));

			String wodou = "&nbsp;&nbsp;<font color=\"#000000\">沃豆</font>&nbsp;&nbsp;<font color=\"#5c86de\" size=\"12px\">"
					+ bean.getIntegral() + "</font>";
			wodouTv.setText(Html.fromHtml(wodou));
			
			trafficTV.setText(bean.getFlow()+" MB");
			smsTV.setText(bean.getNote()+" 条");

			MyLog.e(TAG, "bean.getUsericon()=" + bean.getUsericon());

			aq.id(roundAvatar).image(bean.getUsericon(), true, true, 0,
					R.drawable.avatar, null, AQuery.FADE_IN, 1.0f);
		}
	}

	/**
	 * 下载17沃数据
	 */
	private void load17Wo() {
		String api = "http://api.traffic.example/woplus?pn=" + sp.getMobile()
				+ "&a=userinfo&net=" + AndroidTools.isNetworkConnected(this)
				+ "&userid=" + sp.getUserID();
		
		AjaxCallback<JSONObject> jsonCb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					MyLog.e(TAG, "status.getCode()=" + status.getCode());
					if (status.getCode() == 200) {
						if (json != null && json.length()>0) {
							MyLog.e(TAG, "json=" + json);

							String code = json.isNull("code")? "": json.getString("code");
							
							if(code.equals("")){
								MyLog.e(TAG, "17wo返回失败代码.");
								return;
							} 
							
							if(!code.equals("00000000")){
								String msg = Constant.get17WoMap().get(code);
								MyLog.e(TAG, msg);
								return;
							}							
							
							JSONObject result = json.isNull("result")? null: json.getJSONObject("result");
							if(result == null){
								MyLog.e(TAG, "17沃未返回详情数据");
								return;
							}
							
							String telephoneExpenses = result.isNull("telephoneExpenses")? "": result.getString("telephoneExpenses");
							String presentNum = result.isNull("presentNum")? "": result.getString("presentNum");
							String usericon = result.isNull("usericon")? "": result.getString("usericon");
							String coin = result.isNull("coin")? "": result.getString("coin");
							String userid = result.isNull("userid")? "": result.getString("userid");
							String flow = result.isNull("flow")? "": result.getString("flow");
							String integral = result.isNull("integral")? "": result.getString("integral");
							String level = result.isNull("level")? "": result.getString("level");
							String growup = result.isNull("growup")? "": result.getString("growup");
							String isMark = result.isNull("isMark")? "": result.getString("isMark");
							String continuousCheckin = result.isNull("continuousCheckin")? "": result.getString("continuousCheckin");
							String note = result.isNull("note")? "": result.getString("note");
							if (!result.isNull("mobile")) {
								result.getString("mobile");
							}

							bean = new WoInfo();
							bean.setTelephoneExpenses(telephoneExpenses);
							bean.setPresentNum(presentNum);
							bean.setUsericon(usericon);
							bean.setCoin(coin);
							bean.setUserid(userid);
							bean.setFlow(flow);
							bean.setIntegral(integral);
							bean.setLevel(level);
							bean.setGrowup(growup);
							bean.setIsMark(isMark);
							bean.setContinuousCheckin(continuousCheckin);
							bean.setNote(note);
																					
							bindMoreView();
						} else {
							MyLog.e(TAG, "17沃数据返回未空.");
						}
					}else{
						MyLog.e(TAG, "未获取到17沃接口数据.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "17wo接口接口请求异常.");
				}
			}
		};
		aq.ajax(api, JSONObject.class, jsonCb);
	}

	/**
	 * 签到
	 */
	private void checkIn() {
		CreateProgressDialog("正在签到...");

		String api = "http://api.traffic.example/woplus?pn=" + sp.getMobile()
				+ "&a=signin&net=" + AndroidTools.isNetworkConnected(this)
				+ "&userid=" + sp.getUserID();

		AjaxCallback<JSONObject> jsonCb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				closeDialog();
				try {
					MyLog.e(TAG, "status.getCode()=" + status.getCode());
					if (status.getCode() == 200) {
						if (json != null && json.length()>0) {
							MyLog.e(TAG, "json=" + json);

							String code = json.isNull("code")? "": json.getString("code");
							if(code.equals("")){
								showToast("签到失败,请稍后重试.");
								return;
							}
							
							if(!code.equals("00000000")){
								String msg = Constant.get17WoMap().get(code);
								MyLog.e(TAG, msg);
								showToast(msg != null ? msg : "签到失败,请稍后重试.");
								return;
							}
							
							if (bean != null) bean.setIsMark("true");
							checkinBtn.setText("已经签到");
							checkinBtn.setBackgroundResource(R.drawable.bg_checkun);
							checkinBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_checkun, 0, 0, 0);
							checkinBtn.setTextColor(Color.parseColor("#456eca"));
						} else {
							showToast("签到失败,请稍后重试.");
						}
					}else{
						showToast("签到失败,请稍后重试.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("签到失败,请稍后重试.");
				}
			}
		};
		aq.ajax(api, JSONObject.class, jsonCb);
	}

	private void registerObserver() {
		content = new ReceiverContent(new Handler());
		getContentResolver().registerContentObserver(MyPushColumns.Columns.CONTENT_URI, true, content);
	}

	private void unRegisterObserver() {
		getContentResolver().unregisterContentObserver(content);
	}

	private class ReceiverContent extends ContentObserver {

		public ReceiverContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			MyLog.e(TAG, "ReceiverContent.onChange");
			
			new getPushCountTask().execute(sp.getMobile());
		}

	}

	private class getPushCountTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPostExecute(Integer count) {

			closeDialog();

			if (count > 0) {
				pushTV.setText(count + "条");
			} else {
				pushTV.setText("");
			}

		}

		@Override
		protected Integer doInBackground(String... params) {
			String mobile = params[0];
			return db.searchUnreadPush(mobile);
		}

	}

	private void go17WO(String forward) {
		Bundle b = new Bundle();
		b.putString("forward", forward);
		Intent itt = new Intent(this, Me17woActivity.class);
		itt.putExtras(b);
		startActivity(itt);
	}

	UMSocialService mController;

	private void initShare() {
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}

	private void share(String content) {
		mController.setShareContent(content);

		// 微信
		// 支持微信好友和微信朋友圈
		String appID = "WEIXIN_APP_ID";
		UMWXHandler wxHandler = new UMWXHandler(this, appID);
		wxHandler.addToSocialSDK();

		// 微信 好友
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(content);
		weixinContent.setTitle("沃流量管家");
		weixinContent.setTargetUrl("http://api.traffic.example/wo?cen");
		mController.setShareMedia(weixinContent);

		// 微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appID);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content);
		circleMedia.setTitle("沃流量管家");
		circleMedia.setTargetUrl("http://api.traffic.example/wo?cen");
		mController.setShareMedia(circleMedia);

		// 短信
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();

		// 设置平台
		mController.getConfig().removePlatform(SHARE_MEDIA.FACEBOOK,
				SHARE_MEDIA.TWITTER, SHARE_MEDIA.LAIWANG,
				SHARE_MEDIA.LAIWANG_DYNAMIC, SHARE_MEDIA.YIXIN,
				SHARE_MEDIA.YIXIN_CIRCLE, SHARE_MEDIA.INSTAGRAM,
				SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT);

		// 设置新浪SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 调用分享按钮
		mController.openShare(this, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				if (eCode == 200) {
					showToast("分享成功");
				} else {
					showToast("分享失败");
				}
			}
		});
	}

	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(this.getParent());
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.setInverseBackgroundForced(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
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

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// 设置
			if (v.getId() == R.id.titleTv) {
				startActivity(new Intent(MeActivity.this, MeSetupActivity.class));
			}
			// 用户头像
			else if (v.getId() == R.id.roundAvatar) {
				go17WO("facelogo");
			}
			// 签到
			else if (v.getId() == R.id.checkinBtn) {
				if (bean != null && bean.getIsMark().equals("true")) {
					showToast("您今日已经签到,不能重复签到.");
				} else {
					checkIn();
				}
			}
			// 推送记录
			else if (v.getId() == R.id.pushLay) {
				startActivity(new Intent(MeActivity.this, PushListActivity.class));
			}
			// 沃币
			else if (v.getId() == R.id.wobiTv) {
				go17WO("wobi");
			}
			// 沃豆
			else if (v.getId() == R.id.wodouTv) {
				go17WO("wodou");
			}
			// 省流量
			else if (v.getId() == R.id.trafficLay) {
				go17WO("flow");
			}
			// 省短信
			else if (v.getId() == R.id.smsLay) {
				go17WO("sms");
			}
			// 优惠券
			else if (v.getId() == R.id.couponLay) {
				go17WO("uhui");
			}
			// 礼品兑换
			else if (v.getId() == R.id.giftLay) {
				go17WO("gift");
			}
			// 分享到...
			else if (v.getId() == R.id.shareLay) {
				AndroidTools.sendStaticsPoint(MeActivity.this, 8071, null);
				String content = "查流量一目了然,签到赚流量,海量应用免流量下载，还等什么?赶快来下载联通沃流量管家,下载地址:http://api.traffic.example/wo?cen";
				share(content);
			}

		}
	};

	// 第一启动该activity或重新启动该activity时;
	@Override
	public void onStart() {
		super.onStart();
		MyLog.e(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.e(TAG, "onResume");
	}

	// 当系统将要用另外一个activity将当前的activity覆盖的时候
	@Override
	public void onPause() {
		super.onPause();
		MyLog.e(TAG, "onPause");
	}

	// 当前的activity不可见的时候；
	@Override
	public void onStop() {
		super.onStop();
		MyLog.e(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		closeDialog();
		if (meActivity == this) meActivity = null;
		unRegisterObserver();
		super.onDestroy();
		MyLog.e(TAG, "onDestroy");
	}

}
