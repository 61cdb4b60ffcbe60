/*
 * Shows the traffic packages of the number stored in MySharedPreferences. onCreate binds the
 * adapter to the packages list, shows a waiting text and starts an asynchronous AQuery request.
 * Its callback parses the JSON reply into TrafficPackage objects, appends them to that same list,
 * and then refreshes the label and the adapter. The label is refreshed whether the request
 * succeeded or failed.
 */
package com.quabemex.traffic.traffic.action;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.adapter.DiejiabaoAdapter;
import com.quabemex.traffic.traffic.bean.TrafficPackage;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 流量详情: the logged-in number's traffic packages (叠加包) from the traffic query, each with its
 * used share.
 */
public class TrafficDetailActivity extends Activity {

	private static final String TAG = TrafficDetailActivity.class.getSimpleName();

	TextView diejiabaoText;
	ListView diejiabaoList;
	DiejiabaoAdapter adapter;
	/**
	 * The adapter is given this list once, so the callback fills it in place and then calls
	 * notifyDataSetChanged instead of passing a new list.
	 */
	ArrayList<TrafficPackage> packages = new ArrayList<TrafficPackage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_detail);
		((Button) findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
			}
		});
		diejiabaoText = (TextView) findViewById(R.id.diejiabaoText);
		diejiabaoList = (ListView) findViewById(R.id.diejiabaoList);
		adapter = new DiejiabaoAdapter(this);
		adapter.setData(packages);
		diejiabaoList.setAdapter(adapter);
		diejiabaoText.setText("正在查询流量包...");
		loadPackages();
	}

	private void loadPackages() {
		String url = "http://query.traffic.example/querywo?m=" + new MySharedPreferences(this).getMobile() + "&t=flow";
		new AQuery(this).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				try {
					// Only a non-null reply whose code is the string "10000" is parsed; otherwise
					// the list stays empty. getString throws if "code" is missing, and the catch
					// below logs that.
					if (obj != null && "10000".equals(obj.getString("code"))) {
						// The "flow" value is itself a JSON string, so it is parsed a second time.
						// A missing "packages" array gives null, which the loop condition treats
						// as zero rows.
						JSONArray arr = new JSONObject(obj.getString("flow")).optJSONArray("packages");
						for (int i = 0; arr != null && i < arr.length(); i++) {
							JSONObject jo = arr.getJSONObject(i);
							TrafficPackage p = new TrafficPackage();
							p.setName(jo.optString("name"));
							// optDouble falls back to 0 for missing or non-numeric values instead
							// of throwing.
							p.setTotal(jo.optDouble("total", 0));
							p.setUsed(jo.optDouble("used", 0));
							p.setRemain(jo.optDouble("remain", 0));
							packages.add(p);
						}
					}
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage());
				}
				// Runs even after an exception, so the label never stays on the waiting text. Rows
				// added before a failing entry remain in the list and are shown.
				diejiabaoText.setText(packages.isEmpty() ? "您目前没有流量包." : "您的流量包(" + packages.size() + ")");
				adapter.notifyDataSetChanged();
			}
		});
	}
}
