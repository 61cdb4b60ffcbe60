/*
 * Sets up process-wide state when the app starts: it stores itself in a static field, prepares the
 * app root directory, applies android-query network and bitmap-cache limits with a cache folder on
 * external storage, and starts PackageArrangeService. Other code reaches the shared fields through
 * myApp: the current ViewPager, a list of installed-app records and a login string. These are
 * plain fields with no copying or synchronisation. On low memory the android-query bitmap cache is
 * cleared.
 */
package com.quabemex.traffic;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.service.PackageArrangeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class MyApplication extends Application {
	public static MyApplication myApp;
	public ViewPager myPageView = null;
	//已经安装的应用
	private ArrayList<Hashtable<String, String>> alreadAppMap;
	private String Login;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static handle is null until the application object has been created, and it is set
		// first in onCreate.
		myApp = this;
		AndroidTools.mdAppRootDir();//切记----在主程序MyApplication第一个运行目录
		initAndroidQueryParam();
		startPackageArrangeService();
	}

	//初始化AJAX参数android-query
	private void initAndroidQueryParam() {
		// These limits apply to the whole library: 8 concurrent network threads, 20 cached icons
		// and 40 cached bitmaps. The small-image pixel limit of 160000 equals 400 x 400, and the
		// upper limit is 2000000.
		AjaxCallback.setNetworkLimit(8);// 8 个线程
		BitmapAjaxCallback.setIconCacheLimit(20);// icon 20个
		BitmapAjaxCallback.setCacheLimit(40);// 图片 40个
		BitmapAjaxCallback.setPixelLimit(160000);// 分辨率 微图
		BitmapAjaxCallback.setMaxPixelLimit(2000000);// 分辨率上限 大图
		File ext = Environment.getExternalStorageDirectory();
		File cacheDir = new File(ext, "androidquery");
		AQUtility.setCacheDir(cacheDir);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapAjaxCallback.clearCache();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public ViewPager getMyPageView() {
		return myPageView;
	}

	public void setMyPageView(ViewPager myPageView) {
		this.myPageView = myPageView;
	}

	public ArrayList<Hashtable<String, String>> getAlreadApp() {
		return alreadAppMap;
	}

	public void setAlreadApp(ArrayList<Hashtable<String, String>> map) {
		this.alreadAppMap = map;
	}

	/**
	 * 启动监听包装service
	 */
	private void startPackageArrangeService() {
		Intent itt = new Intent(this, PackageArrangeService.class);
		startService(itt);
	}

	public String getLogin() {
		return Login;
	}

	public void setLogin(String login) {
		Login = login;
	}
}
