/*
 * Lists the apps of one category, given by the "cid" and "cname" extras, in a pull-to-refresh list
 * that fetches pages of 20 from the app-list service as JSON. onCreate resets the paging state,
 * binds the adapter and requests page 0. onRefresh resets and reloads, while onLoadMore advances
 * pageno until the total reported by the server is covered. Each handled reply is parsed into
 * AppInfo objects appended to appDatas and ends in onLoadEnd and an adapter refresh. Tapping a row
 * opens MallAppDetailActivity with that AppInfo under "bean".
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.AppListAdapter;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.mall.bean.MallBean;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.Tools;
import com.quabemex.traffic.view.xListView.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallCategoryActivity extends Activity implements XListView.IXListViewListener {

	private static final String TAG = MallCategoryActivity.class.getSimpleName();

	MySharedPreferences sp = null;
	DownloadManager mDownloadManager;

	Button backBtn;
	TextView searchKey;
	XListView appListView;
	AppListAdapter adapter;
	ProgressDialog pDialog;
	AQuery aq;
	MallBean bean;
	ArrayList<AppInfo> appDatas;
	/**
	 * cid goes into each request; cname is only shown as the screen title.
	 */
	String cid = "", cname = "";
	/**
	 * pageno counts pages from 0; pageSize is both the page length sent to the server and the step
	 * used by onLoadMore's end check.
	 */
	int pageno=0,pageSize=20;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.backBtn) {
				exit();
			} 
		}
	};

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions run one ahead of appDatas indexes here, so position 0 has no entry.
			AppInfo o = appDatas.get(position - 1);
			Bundle bd = new Bundle();
			bd.putSerializable("bean", o);
			Intent itt = new Intent(MallCategoryActivity.this, MallAppDetailActivity.class);
			itt.putExtras(bd);
			startActivity(itt);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_category);

		sp = new MySharedPreferences(this);
		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());

		aq = new AQuery(this);
		Bundle bd = getIntent().getExtras();
		cid = Tools.convertObject(bd.getString("cid"));
		cname = Tools.convertObject(bd.getString("cname"));
		initData();

		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(clickListener);

		searchKey = (TextView) findViewById(R.id.searchKey);
		searchKey.setText(cname);
		appListView = (XListView) findViewById(R.id.appListView);
		// Turns on the load-more footer, which calls onLoadMore.
		appListView.setPullLoadEnable(true);

		adapter = new AppListAdapter(this, aq);
		adapter.setData(appDatas);
		adapter.setApps(MyApplication.myApp.getAlreadApp());
		appListView.setAdapter(adapter);
		appListView.setXListViewListener(this);
		appListView.setOnItemClickListener(listItemClickListener);
		CreateProgressDialog("正在加载数据...");
		loadData();
	}


	/**
	 * Resets to page 0 and replaces bean and appDatas with new objects; the new list identity is
	 * what lets a pending reply for the old list be recognised and dropped.
	 */
	private void initData() {
		pageno=0;
		pageSize=20;
		bean = new MallBean();
		appDatas = new ArrayList<AppInfo>();
	}

	/**
	 * Ends both the refresh and the load-more indicators and stamps the refresh time; each handled
	 * reply path calls it.
	 */
	private void onLoadEnd() {
		appListView.stopRefresh();
		appListView.stopLoadMore();
		appListView.setRefreshTime(DateTool.getCurAllTime());
	}

	@Override
	public void onRefresh() {
		initData();
		loadData();
	}

	@Override
	public void onLoadMore() {
		// Stops once the next page would start at or past the total: with 45 apps, pageno 0 and 1
		// go on to load pages 1 and 2, and at pageno 2 the check 60 >= 45 ends loading.
		if ((pageno+1)*pageSize >=bean.getTotal()) {
			onLoadEnd();
			showToast("数据已经加载完毕.");
		} else {
			pageno++;
			loadData();
		}
	}

	private void loadData() {
		// The category, page number, page size, network flag and user id are sent as plain query
		// parameters.
		String url = "http://traffic.example/applist?" + 
		"cid=" + cid + 
		"&page=" + pageno + 
		"&pn=" + pageSize+ 
		"&net=" + AndroidTools.isNetworkConnected(this)+
		"&userid=" + sp.getUserID();
		
		MyLog.e(TAG, "url=" + url);

		// Captures the list this request will append to, so the callback can compare it with the
		// current one.
		final ArrayList<AppInfo> requestDatas = appDatas;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A reply for a list that a refresh has replaced is dropped.
				if (requestDatas != appDatas) return;
				boolean loaded = false;
				try {
					// The progress dialog shown in onCreate is dismissed on the first handled
					// reply, whatever its outcome.
					MallCategoryActivity.this.closeDialog();
					if (status.getCode() != 200) {
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}

					if (json == null || json.length() <= 0) {
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
						return;
					}

					// A missing code is treated as 1, so only an explicit 0 counts as success.
					bean.setCode(json.isNull("code") ? 1 : json.getInt("code"));
					bean.setMsg(json.isNull("msg") ? "" : json.getString("msg"));
					if (bean.getCode() != 0) {
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}

					// size is the total count across all pages and is used by onLoadMore; a
					// missing size gives 0, which makes the next load-more report the end.
					bean.setTotal(json.isNull("size") ? 0 : json.getInt("size"));
					// From here the page counts as loaded, so an empty "p" array does not roll
					// pageno back.
					loaded = true;

					JSONArray jArr = json.isNull("p") ? null : json.getJSONArray("p");
					if (jArr == null || jArr.length() <= 0) {
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
						return;
					}
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jo = jArr.getJSONObject(i);
						AppInfo o = new AppInfo();
						o.setPid(jo.isNull("pid") ? "" : jo.getString("pid"));
						o.setPname(jo.isNull("pname") ? "" : jo.getString("pname"));
						o.setPackageName(jo.isNull("package") ? "" : jo.getString("package"));
						o.setLogo(jo.isNull("logo") ? "" : jo.getString("logo"));
						o.setContentid(jo.isNull("contentid") ? "" : jo.getString("contentid"));
						o.setPdic(jo.isNull("pdic") ? "" : jo.getString("pdic"));
						o.setVer(jo.isNull("ver") ? "" : jo.getString("ver"));
						o.setPic_a(jo.isNull("pic_a") ? "" : jo.getString("pic_a"));
						o.setPic_b(jo.isNull("pic_b") ? "" : jo.getString("pic_b"));
						o.setPic_c(jo.isNull("pic_c") ? "" : jo.getString("pic_c"));
						o.setPic_d(jo.isNull("pic_d") ? "" : jo.getString("pic_d"));
						o.setAppsize(jo.isNull("appsize") ? 0l : jo.getLong("appsize"));
						o.setMinsdk(jo.isNull("minsdk") ? 0 : jo.getInt("minsdk"));
						o.setCommentcount(jo.isNull("commentcount") ? 0 : jo.getInt("commentcount"));
						o.setDownloadcount(jo.isNull("downloadcount") ? 0 : jo.getInt("downloadcount"));
						o.setUploadtime(jo.isNull("uploadtime") ? "" : jo.getString("uploadtime"));
						o.setShareURL(jo.isNull("wapurl") ? "" : jo.getString("wapurl"));
						// A missing tagid defaults to "1", which the detail screen's share text
						// treats as an app rather than a game.
						o.setTagid(jo.isNull("tagid") ? "1" : jo.getString("tagid"));
						appDatas.add(o);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onLoadEnd();
					showToast("加载数据错误.");
				} finally {
					// A page that did not load is asked for again by the next load-more.
					if (!loaded && pageno > 0) pageno--;
					onLoadEnd();
					// The adapter is handed appDatas again because a refresh may have replaced the
					// list object.
					adapter.setData(appDatas);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Dismisses any earlier dialog first so only one is shown; Back cancels it, but a touch
	 * outside does not.
	 */
	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(MallCategoryActivity.this);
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
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(MallCategoryActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	private void exit() {
		finish();
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			exit();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Dismisses the progress dialog if it is still showing when the activity is destroyed.
		closeDialog();
	}
}
