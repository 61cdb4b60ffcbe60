/*
 * Runs a phone-number login in a dialog. The send button first looks up the number's area over
 * HTTP and stores the area id in MySharedPreferences. The lookup callback then requests a
 * verification code, either from an SMS gateway with a locally made code or from the traffic
 * server, and saves the phone, code and request time. The login button compares the typed code
 * with the saved one and checks that it is at most ten minutes old. It then registers with the
 * server; on success it stores the uid, marks the user logged in, starts PushService and opens
 * MainActivity. A 60-second MyCount countdown keeps the send button disabled between requests, and
 * every AQuery callback reports through the error TextView.
 */
package com.quabemex.traffic.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.ah.book.util.attribut.HPhoneAdscription;
import com.quabemex.traffic.MainActivity;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.me.action.MeSetupActivity;
import com.quabemex.traffic.traffic.bean.AreaTraffic;
import com.quabemex.traffic.traffic.bean.MessageCode;
import com.quabemex.traffic.util.service.PushService;
import com.quabemex.traffic.view.self.CleanableEditText;

import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆对话框
 */
public class LoginDialog extends Dialog implements View.OnClickListener {
	private Button closeBtn;// 关闭按钮
	private Button sendBtn;// 发送按钮
	private Button loginBtn;// 注册登陆按钮
	private CleanableEditText phoneEdit;// 手机号码
	private EditText codeEdit;// 验证码

	/**
	 * Starts at -1 and goes up by one each time a countdown finishes; nothing else in this class
	 * reads it.
	 */
	private int authCodeCnt = -1; // 用于区别请求验证码的时间
	/**
	 * Set to "outTime" by MyCount.onFinish and never cleared, so once any countdown has finished,
	 * onCreate enables the send button when it rebuilds the view.
	 */
	private String outTime = null;// 超时
	private TextView error;
	HPhoneAdscription hphone;
	MySharedPreferences sp = null;
	AQuery aq;
	// 手机号以及区域码
	AreaTraffic area;
	/**
	 * Screen size in pixels, read in onCreate and sent as sw and sh in the register URL.
	 */
	private int width, height;
	private General general;

	public LoginDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Seconds left in the running countdown, copied from MyCount.cnt on each tick; onCreate treats
	 * a non-zero value as a countdown to restore.
	 */
	private int mTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hphone = new HPhoneAdscription(getContext());
		sp = new MySharedPreferences(getContext());
		aq = new AQuery(getContext());
		area = new AreaTraffic();
		general = new General(getContext());
		width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// initView must run before the restore block below, because that block uses sendBtn, which
		// initView looks up.
		initView();

		// 界面重绘以后保持状态一致
		if (mTime != 0) {
			sendBtn.setEnabled(false);
			sendBtn.setText(String.valueOf(mTime) + "秒后重新获取");

			// 如果控件允许使用，判断是否超时
			if (outTime != null) {
				sendBtn.setEnabled(true);
			}
		}
	}

	/**
	 * 初始化界面
	 * 
	 * @return void
	 */
	private void initView() {
		setContentView(R.layout.login_dialog);

		error = (TextView) findViewById(R.id.login_dialog_error);
		closeBtn = (Button) findViewById(R.id.login_dialog_close);
		closeBtn.setOnClickListener(this);

		sendBtn = (Button) findViewById(R.id.login_dialog_sendBtn);
		sendBtn.setOnClickListener(this);

		loginBtn = (Button) findViewById(R.id.login_dialog_button);
		loginBtn.setOnClickListener(this);

		phoneEdit = (CleanableEditText) findViewById(R.id.login_dialog_phoneEdit);
		codeEdit = (EditText) findViewById(R.id.login_dialog_codeEdit);
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		// When MyApplication reports "login", closing also finishes the activity held in
		// MeSetupActivity.reference; otherwise it only dismisses the dialog.
		if (v.getId() == R.id.login_dialog_close) {

			if (MyApplication.myApp.getLogin().equals("login")) {
				dismiss();
				MeSetupActivity.reference.finish();
			} else {
				dismiss();
			}

		} else if (v.getId() == R.id.login_dialog_sendBtn) {
			// 发送验证码
			try {
				// 查询归属地, 查到后再获取验证码
				getAreaId();
				// Statistics point 8036 is sent at once with the current phone text, without
				// waiting for the area lookup started just before.
				AndroidTools.sendStaticsPoint(getContext(), sp.getUserID(),
						getMobile(), 8036, null);
			} catch (Exception e) {
				e.printStackTrace();
				// Only exceptions thrown while starting these calls land here; failures inside the
				// later callbacks are handled in those callbacks.
				error.setText("请求错误!");
			}
		} else if (v.getId() == R.id.login_dialog_button) {
			// 注册验证
			valid();
			// valid() only starts the work, since registration finishes later in a callback, so
			// this point is sent whatever the check's outcome.
			AndroidTools.sendStaticsPoint(getContext(), 8037, null);
		}
	}

	/**
	 * 获取手机号码
	 * 
	 * @return String
	 */
	private String getMobile() {
		// Callers compare the result with "" and check its length, so it must come back as a
		// non-null string.
		return Tools.convertObject(phoneEdit.getEditableText()
				.toString());
	}

	/**
	 * 获取手机验证码
	 * 
	 * @throws Exception
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 * @return void
	 */
	private void getValidCode() throws NoSuchProviderException,
			NoSuchPaddingException, Exception {
		// Runs from the area lookup callback, so the area id read below is the one just saved, or
		// the older value if the lookup failed.
		AndroidTools.keyBoxGone(getContext(), phoneEdit);
		final String phone = getMobile();
		// Checks run in order: empty number, length other than 11, no network; each failure only
		// sets the error text and no countdown starts.
		if (phone.equals("")) {
			error.setText("请输入手机号!");
		} else if (!(phone.length() == 11)) {
			error.setText("请输入11位手机号!");
		} else if (!AndroidTools.isNetworkConnected(getContext())) {
			error.setText("请先连接网络");
		} else {
			// 60000 ms with 1000 ms ticks gives a 60-second countdown; it starts before the
			// request, so the button stays disabled even if the request fails.
			MyCount countDown = new MyCount(60000, 1000);
			countDown.start();

			// The gateway path (sendCheckCode) is taken only when the stored area id is "020" and
			// the number's first three digits map to the carrier name in this literal in
			// Constant.getMobileSPName(); every other case uses sendCode.
			if ("020".equals(sp.getAreaID())) {
				if (Constant.getMobileSPName().containsKey(
						getMobile().substring(0, 3))
						&& Constant.getMobileSPName().get(
								getMobile().substring(0, 3)).equals("联通")) {
					sendCheckCode();
				} else {
					sendCode();
				}
			} else {
				sendCode();
				Log.e("HHHHHHHHH", "非广东联通用户" + sp.getAreaID());

			}

		}
	}

	/**
	 * 发送验证码
	 */

	private void sendCheckCode() {

		// The code is generated here with Tools.get4RandomID and sent to the gateway, so the
		// passcode saved later is this local value.
		final String phone = getMobile();
		final String validCode = Tools.get4RandomID();
		MyLog.e("LOG", "validCode generated");
		String verify = null;
		try {
			// verify is the time from DateTool.getCurAllTime encrypted by SendCheckCode.encrypt;
			// it is sent as lower-case hex.
			verify = SendCheckCode.encrypt(DateTool.getCurAllTime(),
					"YOUR_16_BYTE_KEY");
		} catch (NoSuchProviderException e1) {
			e1.printStackTrace();
		} catch (NoSuchPaddingException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String url = "http://sms-gateway.example/api/sms/SendCheckCode?mobile=" + phone
				+ "&checkcode=" + validCode
				+ "&channel=flowratemanager&verify=" + verify.toLowerCase();

		aq.ajax(url, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// Any status but 200 counts as failure, and the body is never read; on 200 the
				// phone, local code and time are saved and alreadyValid is cleared, ready for
				// valid().
				if (status.getCode() != 200) {
					error.setText("获取动态密码失败，请重新获取");
				} else {
					long time = System.currentTimeMillis();
					sp.setMobile(phone);
					sp.setPassCode(validCode);
					sp.setValid(time);
					sp.setAlreadyValid(false);
					error.setText("动态验证码短信已经下发到你的手机号,动态验证码有效期60秒.");

				}
			}
		});

	}

	/**
	 * 发送验证码
	 */
	private void sendCode() {
		// Here the server makes the code and returns it in result.sms; the client stores it for
		// the local comparison in valid().
		String url = "http://traffic-server.example/authsms?mobile=" + getMobile();
		MyLog.e("TAG", "url=" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				MyLog.e("TAG", "status=" + status.getCode());

				try {
					// The raw response stays visible unless the code field is "10000" or "10001",
					// which replace it below.
					error.setText(obj.toString());

					if ("10000".equals(obj.getString("code"))) {
						error.setText("动态验证码短信已经下发到你的手机号,动态验证码有效期60秒.");
						// result is itself a JSON string, so it is parsed a second time.
						JSONObject jo = new JSONObject(obj.getString("result"));

						String sms = jo.getString("sms");

						Log.e("GGGGGGGGGGG",
								jo.isNull("msg") ? "" : jo.getString("msg"));

						MessageCode bean = new MessageCode();

						bean.setMsg(jo.isNull("msg") ? "" : jo
								.getString("msg"));
						bean.setSms(jo.isNull("sms") ? "" : jo.getString("sms"));
						// 存储验证码
						long time = System.currentTimeMillis();
						// Same saved state as the gateway path: phone, code, request time, and
						// alreadyValid set to false.
						sp.setMobile(getMobile());
						sp.setPassCode(bean.getSms());
						sp.setValid(time);
						sp.setAlreadyValid(false);
					}
					// On "10001" only the server's result.msg is shown; nothing is saved.
					if ("10001".equals(obj.getString("code"))) {
						JSONObject jo = new JSONObject(obj.getString("result"));
						String msg = jo.getString("msg");
						MessageCode bean = new MessageCode();
						bean.setMsg(msg);
						error.setText(jo.getString("msg"));

					}

				} catch (Exception e) {
					// A null obj, a missing key or an unparsable result all end here with the
					// retry message.
					error.setText("获取动态密码失败，请重新获取");
				}

			}

		});

	}

	/**
	 * 获取用户地区
	 * 
	 */
	private String getAreaId() {
		// The lookup is asynchronous: the return below gives the area id saved by an earlier
		// lookup, or "" if none, and the real continuation is getValidCode in the callback.
		String url = "http://number-lookup.example/NumberAttributionAction.uc?mobile="
				+ getMobile();
		MyLog.e("TAG", "url=" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {

				try {
					MyLog.e("TAG", obj.toString());
					// A lookup failure only prints the stack trace; getValidCode still runs
					// afterwards.
					sp.setAreaID(obj.getString("area_id"));

					Log.e("TAG", "jklk;ll;l;lphhhhhhhhhhhhhhhhhhhhh");
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					getValidCode();
				} catch (Exception e) {
					e.printStackTrace();
					error.setText("请求错误!");
				}

			}

		});
		return sp.getAreaID();

	}

	/**
	 * 验证手机验证码，通过后注册用户
	 * 
	 * @return void
	 */
	private void valid() {

		// getPassCode gives "" until a code has been saved, which leads to the "get a code first"
		// message.
		final String validCode = sp.getPassCode();

		final String inputCode = codeEdit.getEditableText().toString();

		// getValid defaults to the current time when nothing is saved, so a missing time never
		// counts as expired.
		long validTime = sp.getValid();
		long currTime = System.currentTimeMillis();

		// Checks run in order: empty phone field, empty input, no saved code, older than 600000
		// ms, then an exact match; a code saved at t and checked at t+601000 ms is reported
		// expired.
		if (getMobile().equals("")) {
			error.setText("请输入手机号!");
		} else if (Tools.convertObject(inputCode).equals("")) {
			error.setText("请输入动态验证码!");
		} else if (validCode.equals("")) {
			error.setText("请先获取动态验证码!");
		} else if (currTime - validTime > 10 * 60 * 1000) {
			error.setText("动态验证码失效!请重新获取.");
		} else if (validCode.equals(inputCode)) {
			// 注册用户
			register();
		} else {
			error.setText("动态验证码不正确.");
		}
	}

	/**
	 * 注册用户
	 */
	private void register() {
		// Uses the mobile saved when the code was sent, not the current field; the typed code is
		// kept to store as passcode on success.
		final String _mobile = sp.getMobile();
		final String _pass = codeEdit.getEditableText().toString();
		// Values are joined as they are, and brand and model are concatenated with no separator.
		String url = "http://traffic-server.example/regphone?" + "pn=" + _mobile + "&"
				+ "ei=" + general.imei + "&" + "si=" + general.imsi + "&"
				+ "sver=" + general.versionName + "&" + "sw=" + width + "&"
				+ "sh=" + height + "&" + "mobile=" + general.brand
				+ general.model + "&" + "channelid=" + general.channel;
		// Only the part before '?' is logged, so the query values stay out of the log.
		MyLog.e("TAG", "url=" + url.substring(0, url.indexOf('?')));
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				try {
					MyLog.e("TAG", "json.toString()=" + obj.toString());
					int _code = 1;
					// A missing or null code, or a code of 1, counts as failure; any other integer
					// is success.
					if (obj.isNull("code")) {
						_code = 1;
					} else {
						_code = obj.getInt("code");
					}
					if (_code == 1) {
						error.setText("登录失败,请稍后再试.");

					} else {
						// On success the uid (or "" when null) becomes the user id, and the login
						// flags are set before the dialog closes and enter() runs.
						String s = obj.isNull("uid") ? "" : obj
								.getString("uid");
						sp.setUserID(s);
						sp.setPassCode(_pass);
						sp.setMobile(_mobile);
						sp.setAlreadyValid(true);
						sp.setLogin(true);
						dismiss();
						enter();
					}
				} catch (Exception e) {
					e.printStackTrace();
					error.setText("登录异常,请稍后再试.");

				}
			}
		});
	}

	/**
	 * 进入系统主页
	 * 
	 * @return void
	 */
	private void enter() {

		Intent push = new Intent(getContext(), PushService.class);
		getContext().startService(push);
		Intent itt = new Intent(getContext(), MainActivity.class);
		getContext().startActivity(itt);
	}

	/**
	 * 验证码按钮和计时器
	 * 
	 */
	class MyCount extends CountDownTimer {
		/**
		 * Seconds to display: 60 for a 60000 ms timer, shown and then decremented on each tick.
		 */
		int cnt;

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			cnt = (int) (millisInFuture / 1000);
		}

		@Override
		public void onFinish() {
			// The button is enabled and relabelled, and outTime is set for onCreate's restore
			// logic.
			authCodeCnt++;
			outTime = "outTime";
			sendBtn.setEnabled(true);
			sendBtn.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 倒计时期间置灰
			sendBtn.setEnabled(false);
			// The label shows cnt before the decrement, so the first tick reads 60 and mTime
			// becomes 59.
			sendBtn.setText(String.valueOf(cnt) + "秒后重新获取");
			cnt--;
			mTime = cnt;
		}
	}
}
