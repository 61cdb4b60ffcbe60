/*
 * Shows a fixed web page in a WebView with JavaScript enabled, and closes the screen with a
 * right-slide animation when the back button is tapped.
 */
package com.quabemex.traffic.me.action;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.quabemex.traffic.R;

/**
 * 开通4G: the 4G page in a WebView; back closes it.
 */
public class Banner4gActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banner4g);
		((Button) findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// overridePendingTransition is called right after finish() so the slide applies to
				// this closing transition.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient set, links open inside this WebView instead of being handed
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("http://traffic.example/banner4g");
	}
}
