/*
 * Compound view that inflates a download-button layout into itself and keeps references to its
 * button, frame, progress bar and state text.
 */
package com.quabemex.traffic.view.self;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quabemex.traffic.R;
import com.quabemex.traffic.util.MyLog;

public class MyDownloadBtnView extends LinearLayout {
	private static final String TAG = MyDownloadBtnView.class.getSimpleName();
	FrameLayout downLay;
	Button myDownBtn;
	ProgressBar downProgressBar;
	TextView downStateTxt;
	Context ctx;

	public MyDownloadBtnView(Context context) {
		super(context);
		// Only this constructor stores the context; the XML constructor leaves ctx null.
		ctx = context;
		initView();
	}

	public MyDownloadBtnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Inflating with this as root attaches the layout's children here, so each findViewById call
	 * resolves only if the layout defines that id.
	 */
	public void initView() {
		MyLog.e(TAG, "MyDownloadBtnView.initView");
		LayoutInflater.from(getContext()).inflate(R.layout.my_download_button_item, this);
		myDownBtn = (Button) findViewById(R.id.myDownBtn);
		downLay = (FrameLayout) findViewById(R.id.downLay);
		downProgressBar = (ProgressBar) findViewById(R.id.downProgressBar);
		downStateTxt = (TextView) findViewById(R.id.downStateTxt);
	}

}
