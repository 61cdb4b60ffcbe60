/*
 * Shows a package's purchase page in a WebView, taking the address from the PackBuyDetailUrl extra
 * set by the list screen. onCreate shows a progress dialog, starts the load and attaches
 * MyWebViewClient, whose onPageFinished dismisses the dialog. Links followed inside the page load
 * in the same WebView, and Back, by button or key, finishes with a slide transition.
 */
package com.quabemex.traffic.traffic.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quabemex.traffic.R;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;

/**
 * 包月购买
 */
public class PackBuyWapActivity extends Activity implements View.OnClickListener {

	private static final String TAG = PackBuyWapActivity.class.getSimpleName();

	private Button backBtn;

	protected Activity act;

	private ProgressDialog pDialog;
	
	private TextView titleTv;
	private String title;
	/**
	 * Stays null when the intent carries no extras.
	 */
	private String url=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.traffic_buy_webview);
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			url=bundle.getString("PackBuyDetailUrl");
		}
		MyLog.e(TAG,"url="+url);
		
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.huodong_wv);
		// 获得屏幕焦点
		webView.requestFocus();
		webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load come from the network instead of the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setPluginsEnabled(true);
		CreateProgressDialog("数据加载中...");
		webView.loadUrl(url);
		MyWebViewClient myWebView = new MyWebViewClient();
		webView.setWebViewClient(myWebView);
		// The network check only shows a toast; the load above has already started either way.
		if (!AndroidTools.isNetworkConnected(act)) {
			Toast.makeText(act, "请检查网络连接", Toast.LENGTH_SHORT).show();
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this WebView
			// instead of passing the link to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap Favicon) {
			super.onPageStarted(view, url, Favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The dialog is shown only once, in onCreate, so pages loaded later through links
			// appear without it.
			closeDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private void CreateProgressDialog(String msg) { // 创建loading条
		closeDialog();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		// Being cancellable lets Back close the dialog while the page is still loading.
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

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			back();
		}
	}

	private void back() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the activity is torn down, so it is not left attached to the
		// finished activity's window.
		closeDialog();
		super.onDestroy();
	}
}
