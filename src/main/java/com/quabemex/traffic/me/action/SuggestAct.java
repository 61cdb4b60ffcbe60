/*
 * Collects a suggestion from an EditText and submits it to the server through AQuery. The send
 * button's listener hides the keyboard, checks for a network connection and for non-empty text,
 * and only then calls send. send shows a progress dialog, records a statistics point, URL-encodes
 * the text and posts it with the stored user ID and mobile number. A 200 status with a non-empty
 * body counts as success and closes the screen; otherwise a toast asks the user to retry.
 */
package com.quabemex.traffic.me.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类为意见建议
 */
public class SuggestAct extends Activity {

	/**
	 * Public and not final, unlike the tags in the other screens of this package.
	 */
	public static String TAG = SuggestAct.class.getSimpleName();
	EditText suggest_et;
	AQuery aq;
	Button backBtn, send;
	private MySharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest);

		sp = new MySharedPreferences(this);
		aq = new AQuery(this);
		backBtn = (Button) findViewById(R.id.backBtn);
		send = (Button) findViewById(R.id.send);
		backBtn.setOnClickListener(listener);
		send.setOnClickListener(listener);
		suggest_et = (EditText) findViewById(R.id.suggest_et);
	}

	private void send() {
		CreateProgressDialog("正在提交您的建议...");
		AndroidTools.sendStaticsPoint(this, sp.getUserID(), null, 8034, null);
		String content = "";
		try {
			// Encoded as UTF-8 form data, e.g. "a b&c" becomes "a+b%26c"; if encoding throws,
			// content stays "".
			content = URLEncoder.encode(suggest_et.getEditableText().toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The three fields are sent as request parameters of the AQuery call below.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("userid", sp.getUserID());
		params.put("mobile", sp.getMobile());

		aq.ajax("http://api.example/sinfo", params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String json, AjaxStatus status) {

				closeDialog();
				// Logs the status code and message for every response, successful or not.
				MyLog.e(TAG, status.getCode() + "");
				MyLog.e(TAG, status.getMessage() + "");

				if (status.getCode() != 200) {

					showToast("建议提交错误.");

				} else {

					// The body's content is not checked; any non-empty body is treated as success.
					if (json != null && json.length() > 0) {
						MyLog.e(TAG, json + "");
						showToast("反馈成功,感谢您提出的宝贵的建议和意见.");
						finish();
					} else {
						showToast("建议未提交成功,请稍后重试.");
					}

				}

			}
		});

	}

	ProgressDialog pDialog = null;

	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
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

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.backBtn) {

				exit();

			} else if (v.getId() == R.id.send) {
				// Hides the soft keyboard before any check, so it is gone even if validation
				// fails.
				AndroidTools.keyBoxGone(SuggestAct.this, v);
				if (!AndroidTools.isNetworkConnected(SuggestAct.this)) {
					showToast("请先连接网络");
				} else if (suggest_et.getEditableText().toString().equals("")) {
					showToast("请输入您的建议.");
				} else {
					send();
				}

			}
		}
	};

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void exit() {

		// Right-hand slide pair, matching exit in PushDetailActivity.
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		// Consumes only the first back key-down so exit can apply its animation; everything else
		// uses the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			exit();
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();

		// Dismisses the dialog if the request is still pending when the screen is destroyed.
		closeDialog();
	}

}
