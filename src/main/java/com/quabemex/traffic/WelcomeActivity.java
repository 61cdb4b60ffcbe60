/*
 * Collects a mobile number, checks it, and asks a remote SMS endpoint to text a check code
 * generated on the device, then opens VarifyAct. A tap on getCodeBtn runs getValidCode, which
 * validates the number, shows a progress dialog and fires an asynchronous AQuery request. Its
 * callback closes the dialog and, only on HTTP 200, stores the phone, code, send time and a false
 * already-valid flag before navigating. The static reference points at the live instance from
 * onCreate until onDestroy. Re-delivered intents refill the field from the stored mobile.
 */
package com.quabemex.traffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.Constant;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.General;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.SendCheckCode;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.util.service.PushService;
import com.quabemex.traffic.view.self.CleanableEditText;

import java.net.HttpURLConnection;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

public class WelcomeActivity extends Activity {
	/**
	 * Set in onCreate; onDestroy clears it only while it still refers to this instance, so a newer
	 * instance's handle is not wiped by an older one being destroyed.
	 */
	public static WelcomeActivity reference = null;

	private static final String TAG = WelcomeActivity.class.getSimpleName();

	AQuery aq;
	int width = 0;
	int height = 0;

	CleanableEditText mobile;
	Button getCodeBtn;

	General G = null;
	MySharedPreferences sp = null;

	ProgressDialog pDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		reference = this;
		G = new General(this);
		sp = new MySharedPreferences(this);
		aq = new AQuery(this);

		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();

		mobile = (CleanableEditText) findViewById(R.id.mobile);
		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);

		getCodeBtn.setOnClickListener(listener);

	}

	/**
	 * Any exception from getValidCode closes an open dialog and shows a generic error toast.
	 * Statistics point 8036 is sent whenever getValidCode returns normally, including after a
	 * validation toast, because validation failures return rather than throw.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.getCodeBtn) {
				try {
					getValidCode();
					AndroidTools.sendStaticsPoint(WelcomeActivity.this,
							sp.getUserID(), getMobile(), 8036,
							null);

				} catch (Exception e) {
					e.printStackTrace();
					closeDialog();
					showToast("请求错误!");
				}
			}
		}
	};

	private String getMobile() {
		return Tools.convertObject(mobile.getEditableText().toString());
	}

	/**
	 * 获取验证码
	 * 
	 * @throws NoSuchProviderException
	 * @throws Exception
	 * @throws NoSuchPaddingException
	 */
	private void getValidCode() throws NoSuchProviderException,
			NoSuchPaddingException, Exception {
		// The keyboard is hidden first, so it closes on every validation path, not only when a
		// request is sent.
		AndroidTools.keyBoxGone(WelcomeActivity.this, mobile);

		final String phone = getMobile();

		// Checks run in order: empty, then exact length 11 (a 10-digit entry gets the length
		// toast), then the first three digits are looked up in Constant.getMobileSPName; an
		// unknown prefix or a prefix mapped to another carrier name falls through to the final
		// else toast.
		if (phone.equals("")) {
			showToast("请输入手机号!");
		} else if (phone.length() != 11) {
			showToast("请输入11位手机号!");
		} else if (Constant.getMobileSPName().containsKey(
				phone.substring(0, 3))
				&& Constant.getMobileSPName().get(phone.substring(0, 3))
						.equals("联通")) {
			// Connectivity is checked before the dialog is created, so no dialog is left open when
			// offline.
			if (!AndroidTools.isNetworkConnected(this)) {
				showToast("请先连接网络");
				return;
			}
			CreateProgressDialog("正在获取动态验证码...");
			// The same code is sent in the request and kept here for the callback to store, so the
			// value checked later matches the one texted.
			final String validCode = Tools.get4RandomID();

			// The verify parameter is the current time string encrypted by SendCheckCode.encrypt
			// and lowercased; phone and code are concatenated into the query without encoding.
			String dateString = DateTool.getCurAllTime();
			String encrypt = SendCheckCode.encrypt(dateString,
					"YOUR_16_BYTE_KEY");
			encrypt = encrypt.toLowerCase();
			String APIurl = "http://sms.example/api/sms/SendCheckCode?mobile=" + phone +
					"&checkcode=" + validCode + "&channel=flowratemanager" +
					"&verify=" + encrypt;
			aq.ajax(APIurl, String.class, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					// The dialog is closed first on every outcome; any non-200 status returns
					// before anything is stored or the screen changes.
					closeDialog();
					if (status.getCode() != HttpURLConnection.HTTP_OK) {
						showToast("获取动态密码失败，请重新获取");
						return;
					}
					// The send time is stored in milliseconds, and the already-valid flag is reset
					// to false, so each new request starts a fresh check.
					long time = System.currentTimeMillis();

					sp.setMobile(phone);
					sp.setPassCode(validCode);
					sp.setValid(time);
					sp.setAlreadyValid(false);

					showToast("动态验证码短信已经下发到你的手机号,动态验证码有效期60秒.");
					toVarify();
				}
			});
		} else {
			showToast("请输入联通的手机号");
		}
	}

	@SuppressWarnings("unused")
	private void enter() {
		Intent push = new Intent(this, PushService.class);
		startService(push);
		Intent itt = new Intent(this, MainActivity.class);
		startActivity(itt);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
		reference.finish();
	}

	private void toVarify() {
		Intent it = new Intent(this, VarifyAct.class);
		startActivity(it);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Any earlier dialog is dismissed first, so pDialog tracks at most one visible dialog; it can
	 * be cancelled with back but not by touching outside.
	 */
	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(this);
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

	/**
	 * Tolerates a dialog never having been created; pDialog is not nulled, so later calls dismiss
	 * the same dialog again.
	 */
	private void closeDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void back() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Only the first ACTION_DOWN of the back key (repeat count 0) triggers back() and is consumed;
	 * held-key repeats and all other keys take the default path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		MyLog.e(TAG, "onNewIntent");
		super.onNewIntent(intent);

		// A fresh MySharedPreferences is built before reading the stored mobile into the field.
		sp = new MySharedPreferences(this);

		mobile.setText(sp.getMobile());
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
		super.onDestroy();
		// The progress dialog is dismissed here as well, so one still open when the activity is
		// destroyed is closed.
		closeDialog();
		if (reference == this) reference = null;
	}
}
