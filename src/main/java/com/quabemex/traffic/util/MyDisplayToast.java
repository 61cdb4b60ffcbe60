/*
 * Shows mText as a short Toast with MyApplication.myApp as context when it is posted and run as a
 * Runnable.
 */
package com.quabemex.traffic.util;

import android.widget.Toast;

import com.quabemex.traffic.MyApplication;

/**
 * Toast类,确保被Runnable调用
 */
public class MyDisplayToast implements Runnable {
	String mText;

	public MyDisplayToast(String text) {
		mText = text;
	}

	@Override
	public void run() {
		Toast.makeText(MyApplication.myApp, mText, Toast.LENGTH_SHORT).show();
	}
}
