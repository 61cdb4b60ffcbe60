package com.quabemex.traffic.util.service;

import android.app.IntentService;
import android.content.Intent;

import com.jallemex.providers.downloads.DownloadService;
import com.quabemex.traffic.util.MyLog;

/**
 * Started on boot, unlock and connectivity changes: hands the queue to DownloadService, which
 * picks up the downloads that were running or waiting (paused ones stay paused).
 */
public class RestartDownloadService extends IntentService {

	private static final String TAG = RestartDownloadService.class.getSimpleName();

	public RestartDownloadService() {
		super("RestartDownloadService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		MyLog.e(TAG, "onHandleIntent");
		startService(new Intent(this, DownloadService.class));
	}
}
