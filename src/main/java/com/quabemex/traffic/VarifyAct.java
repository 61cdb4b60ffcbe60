/*
 * Screen where the user enters the SMS verification code for the mobile number stored in
 * preferences. On submit, the input is checked locally against the stored pass code and its
 * timestamp. A match within ten minutes registers the device with the server, saves the returned
 * user ID and opens MainActivity. The back button and the hardware Back key both clear the stored
 * verification state and return to WelcomeActivity.
 */
package com.quabemex.traffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.General;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.util.service.PushService;

import org.json.JSONObject;

/**
 * 验证动态验证码.
 */
public class VarifyAct extends Activity implements View.OnClickListener {
	private String TAG = VarifyAct.class.getSimpleName();
	private Button commit;
	private Button backBtn = null;
	private EditText code;
	private General G;
	private AQuery aq;
	private MySharedPreferences sp;
	private ProgressDialog pDialog;
	TextView tv_mobile;
	TextView tv_hassend;
	private int width;
	private int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.varify);
		sp = new MySharedPreferences(VarifyAct.this);
		G = new General(VarifyAct.this);
		aq = new AQuery(this);
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		// The mobile is later shown split 3-4-4 by substring, which needs at least 11 characters.
		// For example, 12345678901 is shown as 123 4567 8901.
		String mobile = sp.getMobile();
		backBtn = (Button) findViewById(R.id.backBtn);
		commit = (Button) findViewById(R.id.commit);
		backBtn.setOnClickListener(this);
		commit.setOnClickListener(this);
		code = (EditText) findViewById(R.id.code);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
		tv_hassend = (TextView) findViewById(R.id.tv_hassend);
		// 手机号按 3-4-4 分组显示
		tv_mobile.setText(mobile.substring(0, 3) + " " + mobile.substring(3, 7) + " " + mobile.substring(7, 11));
		// Html.fromHtml renders the grey and accent-coloured segments as one styled line.
		String html = "<font color=\"#c2c2c2\" size=\"5\">我们已经发送</font><font color=\"#abcd03\" size=\"5\">验证码短信</font><font color=\"#c2c2c2\" size=\"5\">到这个号码</font>";
		tv_hassend.setText(Html.fromHtml(html));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			back();
		} else if (v.getId() == R.id.commit) {
			valid();
			// The statistics point is sent on every commit tap, after valid() and whatever its
			// outcome.
			AndroidTools.sendStaticsPoint(this, 8037, null);
		}
	}

	/**
	 * Checks run in this order: empty input, no stored code, expiry, match. The expiry window is
	 * 10*60*1000 = 600000 ms, so a code stored at time T is rejected 11 minutes later.
	 * Tools.convertObject is used only for the empty test; the match compares the raw text.
	 */
	private void valid() {
		String validCode = sp.getPassCode();
		String inputCode = code.getEditableText().toString();
		long validTime = sp.getValid();
		long currTime = System.currentTimeMillis();
		if (Tools.convertObject(inputCode).equals("")) {
			showToast("请输入动态验证码!");
		} else if (validCode.equals("")) {
			showToast("请先获取动态验证码!");
		} else if (currTime - validTime > 10 * 60 * 1000) {
			showToast("动态验证码失效!请重新获取.");
		} else if (validCode.equals(inputCode)) {
			register();
		} else {
			showToast("动态验证码不正确.");
		}
	}

	private void register() {
		final String _mobile = sp.getMobile();
		final String _pass = code.getEditableText().toString();
		CreateProgressDialog("正在登录...");
		// The typed code is not sent; it was already matched locally in valid(). Otherwise the
		// request is built the same way as in StartActivity.
		String url = "http://register.example/regphone?pn=" + _mobile + "&ei=" + General.imei + "&si=" + General.imsi
				+ "&sver=" + General.versionName + "&sw=" + width + "&sh=" + height + "&mobile=" + General.brand
				+ General.model + "&channelid=" + General.channel;
		MyLog.e(TAG, "url=" + url.substring(0, url.indexOf('?')));
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// The dialog is closed before any branch, so every outcome, including the
				// exception path, removes the spinner.
				closeDialog();
				try {
					if (status.getCode() != 200) {
						showToast("登录失败,请稍后再试.");
					} else {
						MyLog.e(TAG, "json.toString()=" + json.toString());
						// A missing "code" counts as 1, which is failure. On success the typed
						// code is saved as the pass code along with the uid, or an empty string if
						// it is absent.
						int _code = json.isNull("code") ? 1 : json.getInt("code");
						if (_code == 1) {
							showToast("登录失败,请稍后再试.");
						} else {
							String s = (json.isNull("uid") ? "" : json.getString("uid"));
							sp.setUserID(s);
							sp.setPassCode(_pass);
							sp.setMobile(_mobile);
							sp.setAlreadyValid(true);
							enter();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("登录异常,请稍后再试.");
				}
			}
		});
	}

	private void enter() {
		Intent push = new Intent(VarifyAct.this, PushService.class);
		startService(push);
		Intent itt = new Intent(VarifyAct.this, MainActivity.class);
		startActivity(itt);
		VarifyAct.this.finish();
		// When WelcomeActivity has left a static reference, that screen is finished too, so it is
		// not left behind MainActivity.
		if (WelcomeActivity.reference != null) WelcomeActivity.reference.finish();
	}

	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(VarifyAct.this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.setInverseBackgroundForced(false);
		pDialog.setCanceledOnTouchOutside(false); // 区域外是否能取消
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDialog();
	}

	private void showToast(String msg) {
		Toast.makeText(VarifyAct.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clearing the mobile and pass code and setting already-valid to false stops StartActivity
	 * from routing back here on the next launch. The valid time is reset to now.
	 */
	private void back() {
		// clear
		sp.setMobile("");
		sp.setPassCode("");
		sp.setValid(System.currentTimeMillis());
		sp.setAlreadyValid(false);
		Intent itt = new Intent(VarifyAct.this, WelcomeActivity.class);
		startActivity(itt);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDealWithBack = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			back();
			isDealWithBack = true;
		} else {
			isDealWithBack = super.dispatchKeyEvent(event);
		}
		return isDealWithBack;
	}
}
