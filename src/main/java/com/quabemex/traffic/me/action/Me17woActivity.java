/*
 * Shows a web page inside a WebView, titled from the "forward" extra of the launching intent.
 * onCreate reads that extra, sets the title, turns on JavaScript and turns off caching, shows a
 * cancelable progress dialog, then loads a URL built from the stored mobile number, user ID,
 * network state and encoded forward value. The nested client keeps link navigation inside the
 * WebView and closes the dialog when a page finishes. The on-screen back button and the hardware
 * back key both finish the activity with a slide-right animation.
 */
package com.quabemex.traffic.me.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.quabemex.traffic.R;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MySharedPreferences;

/***
 * 17wo页
 * 
 *
 */
public class Me17woActivity extends Activity implements View.OnClickListener {
	
	public static String TAG = Me17woActivity.class.getSimpleName();
	WebView webView;
	ProgressDialog pDialog;
	/**
	 * Stays empty when the intent has no extras, which makes getTitleString return an empty title.
	 */
	String forward = "";
	Button backBtn;
	TextView titleTV;
	String url = "";
	MySharedPreferences sp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_17wo_webview);
		
		// Must be created before the URL is built, because the mobile number and user ID come from
		// it.
		sp = new MySharedPreferences(this);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{
			forward = extras.getString("forward");
		}
		
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		titleTV = (TextView)findViewById(R.id.titleTV);
		titleTV.setText(getTitleString());
		
		webView = (WebView)findViewById(R.id.meWebView);
		webView.requestFocus();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setPluginsEnabled(true);
		
		// Shown before loading so it covers the first page load; onPageFinished in the nested
		// client closes it.
		CreateProgressDialog("数据加载中...");
		
		// forward is Uri-encoded so a value containing "&" or spaces cannot split the query; net
		// carries the result of isNetworkConnected as text.
		url = "http://portal.example/woplus?pn=" + sp.getMobile() + "&a=17wo&r=redirect&w=" + Uri.encode(forward) +"&net=" + AndroidTools.isNetworkConnected(this) 
				+ "&userid=" + sp.getUserID();
		webView.loadUrl(url);
		
		MyWebViewClient myWebView = new MyWebViewClient();
        webView.setWebViewClient(myWebView);
	}
	
	/**
	 * Maps a known forward key to a fixed display title; any unmatched key, such as "abc", falls
	 * through and returns "".
	 */
	private String getTitleString() {
		String title = "";
		if(forward.equals("facelogo"))
		{
			title = "头像设置";
		}
		else if(forward.equals("metal"))
		{
			title = "勋章";
		}
		else if(forward.equals("sms"))
		{
			title = "短信领取";
		}
		else if(forward.equals("flow"))
		{
			title = "流量领取";
		}
		else if(forward.equals("wobi"))
		{
			title = "我的沃币";
		}
		else if(forward.equals("wodou"))
		{
			title = "我的沃豆";
		}
		else if(forward.equals("signed"))
		{
			title = "签到专区";
		}
		else if(forward.equals("uhui"))
		{
			title = "优惠劵";
		}
		else if(forward.equals("gift"))
		{
			title = "礼品";
		}
		
		return title;
	}
	
	private void CreateProgressDialog(String msg) {
		// Dismisses any earlier dialog first, since pDialog is overwritten and its old reference
		// would be lost.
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
	
	private void closeDialog() {
		if (pDialog != null)
			pDialog.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
			case R.id.backBtn:
			{
				back();
				break;
			}
		}
	}
	
	private void back() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispatched = false;
		
		// Acts only on the first key-down, so the matching key-up or an auto-repeat while held
		// does not call back() again.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			isDispatched = true;
			back();
		} else {
			isDispatched = super.dispatchKeyEvent(event);
		}
		
		return isDispatched;
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing before destruction keeps the dialog window from outliving the activity.
		closeDialog();
		super.onDestroy();
	}
	
	class MyWebViewClient extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps navigation inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every finished page, so later pages call dismiss again on the same
			// dialog.
			closeDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
