/*
 * Lists installed apps ranked by network bytes. readTraffic asks PackageManager for every
 * installed application, reads the received and sent byte counters for its uid from TrafficStats,
 * and keeps only apps with traffic. It sorts them by the sum of both counters, largest first, and
 * onCreate hands the result to the list adapter once.
 */
package com.quabemex.traffic.traffic.action;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.adapter.TrafficTopListAdapter;
import com.quabemex.traffic.traffic.bean.AppTraffic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 流量排行: installed apps by the bytes they received and sent (TrafficStats per uid), most first.
 */
public class TrafficTopActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_top);
		((Button) findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
			}
		});
		TrafficTopListAdapter adapter = new TrafficTopListAdapter(this);
		adapter.setData(readTraffic());
		((ListView) findViewById(R.id.appListView)).setAdapter(adapter);
	}

	private ArrayList<AppTraffic> readTraffic() {
		PackageManager pm = getPackageManager();
		ArrayList<AppTraffic> list = new ArrayList<AppTraffic>();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			// Counters are per uid, so apps that share one uid each show the same totals.
			long rx = TrafficStats.getUidRxBytes(info.uid), tx = TrafficStats.getUidTxBytes(info.uid);
			// TrafficStats returns a negative value when a count is unsupported. Apps with no
			// positive count in either direction are skipped.
			if (rx <= 0 && tx <= 0) continue;
			AppTraffic o = new AppTraffic();
			o.setAppIcon(info.loadIcon(pm));
			o.setAppName(info.loadLabel(pm));
			// Clamping to 0 keeps a negative counter from lowering the sum used for sorting; for
			// example, rx 500 and tx -1 sorts as 500.
			o.setUidRxBytes(Math.max(rx, 0));
			o.setUidTxBytes(Math.max(tx, 0));
			list.add(o);
		}
		Collections.sort(list, new Comparator<AppTraffic>() {
			@Override
			public int compare(AppTraffic a, AppTraffic b) {
				// b is compared before a so the larger rx+tx sum comes first.
				return Long.compare(b.getUidRxBytes() + b.getUidTxBytes(), a.getUidRxBytes() + a.getUidTxBytes());
			}
		});
		return list;
	}
}
