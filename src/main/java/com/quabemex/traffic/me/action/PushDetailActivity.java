/*
 * Shows the detail rows of one push message, picked by the "pushID" intent extra, and opens a
 * follow-up screen when a row is tapped. onCreate shows a progress dialog and starts getPushTask,
 * which calls updatePush and then searchPushDetail for that ID on a background thread.
 * onPostExecute swaps the result into the adapter, or shows a toast and finishes when nothing came
 * back. Row taps branch on the row's type string; two of the types call toAppDetail, which fetches
 * the app's JSON through AQuery, fills an AppInfo and opens the mall app detail screen. All
 * loading steps share the single pDialog field, and CreateProgressDialog dismisses the previous
 * dialog before showing a new one.
 */
package com.quabemex.traffic.me.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.action.MallAppDetailActivity;
import com.quabemex.traffic.mall.action.MallSubjectActivity;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.me.adapter.PushDetailListAdapter;
import com.quabemex.traffic.me.bean.PushDetailBean;
import com.quabemex.traffic.traffic.action.PackBuyWapActivity;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.providers.MyDBHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/***
 * 该类为个人中心推送消息详情
 */
public class PushDetailActivity extends Activity implements View.OnClickListener {

	private static final String TAG = PushDetailActivity.class.getSimpleName();

	Button backBtn;
	ListView pushListView;
	/**
	 * Push ID from the launching intent; it is handed unchanged to the background task as its only
	 * parameter.
	 */
	String pushID;

	AQuery aq;
	MyDBHelper db;
	MySharedPreferences sp;
	/**
	 * Backing list for both the adapter and the click handler; it starts empty and is replaced
	 * wholesale when the task returns, so a position from the ListView always indexes the list
	 * being shown.
	 */
	ArrayList<PushDetailBean> datas;
	PushDetailListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_push_detail);

		pushID = getIntent().getStringExtra("pushID");

		aq = new AQuery(this);
		sp = new MySharedPreferences(this);
		db = new MyDBHelper(getContentResolver());
		datas = new ArrayList<PushDetailBean>();

		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		pushListView = (ListView) findViewById(R.id.pushListView);
		// The adapter is given the empty list first so the ListView can be laid out before the
		// database query finishes.
		adapter = new PushDetailListAdapter(this, aq);
		adapter.setData(datas);
		pushListView.setAdapter(adapter);
		pushListView.setOnItemClickListener(itemClick);

		// The dialog is created before the task starts so that closeDialog in onPostExecute has a
		// dialog to dismiss.
		CreateProgressDialog("数据获取中...");
		new getPushTask().execute(pushID);
		
		// Sends a statistics point when the screen opens; each tapped row type below sends its own
		// code as well.
		AndroidTools.sendStaticsPoint(this, 8060, null);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.backBtn) {
			exit();
		}
	}

	/**
	 * Compares the row's type with "1" to "6" in order; a type outside that set matches no branch,
	 * so the tap does nothing.
	 */
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int posi, long id) {

			PushDetailBean bean = datas.get(posi);
			if (bean.getType().equals("1")) {

				AndroidTools.sendStaticsPoint(PushDetailActivity.this, 8061, null);
				toAppDetail(bean.getId());

			} else if (bean.getType().equals("2")) {

				// 流量包订购
				AndroidTools.sendStaticsPoint(PushDetailActivity.this, 8064, null);
				Intent intent = new Intent(PushDetailActivity.this, PackBuyWapActivity.class);
				Bundle bundle = new Bundle();
				// Every backslash is stripped before the URL is passed on, so an escaped "a\/b"
				// becomes "a/b".
				bundle.putString("PackBuyDetailUrl", bean.getUrl().replaceAll("\\\\", ""));
				intent.putExtras(bundle);
				startActivity(intent);
				// Slides in from the left; exit uses the right-hand pair to reverse it.
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			} else if (bean.getType().equals("3")) {

				AndroidTools.sendStaticsPoint(PushDetailActivity.this, 8063, null);
				showToast("该消息不存在详情.");

			} else if (bean.getType().equals("4")) {

				AndroidTools.sendStaticsPoint(PushDetailActivity.this, 8067, null);
				Intent it = new Intent(PushDetailActivity.this, MallSubjectActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			} else if (bean.getType().equals("5")) {

				// Same toast as type "3", but no statistics point is sent for this type.
				showToast("该消息不存在详情.");

			} else if (bean.getType().equals("6")) {
				// 应用详情
				AndroidTools.sendStaticsPoint(PushDetailActivity.this, 8065, null);
				toAppDetail(bean.getId());

			}
		}
	};
	
	/**
	 * doInBackground runs the database calls off the UI thread, and onPostExecute applies the
	 * result on the UI thread.
	 */
	private class getPushTask extends AsyncTask<String, Integer, ArrayList<PushDetailBean>> {

		@Override
		protected void onPostExecute(ArrayList<PushDetailBean> ds) {
			closeDialog();

			// A null or empty result closes the screen, because there are no rows to show.
			if (ds != null && ds.size() > 0) {
				datas = ds;
				adapter.setData(datas);
				adapter.notifyDataSetChanged();
			} else {
				showToast("该消息不存在详情.");
				finish();
			}
		}

		@Override
		protected ArrayList<PushDetailBean> doInBackground(String... params) {

			String pushID = params[0];

			// updatePush runs before the search, so the detail query happens after the update for
			// this ID.
			db.updatePush(pushID);
			ArrayList<PushDetailBean> datas = db.searchPushDetail(pushID);

			return datas;
		}

	}
	
	/***
	 * 应用详情
	 */
	private void toAppDetail(final String appID) {
		// Flow: show the dialog, request the app's JSON by ID, map its fields into an AppInfo,
		// then open MallAppDetailActivity with it as the serializable extra "bean".
		CreateProgressDialog("数据加载中...");
		String url = "http://api.example/appdetail?aid=" + appID;
		MyLog.e(TAG, "url=" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				try {
					closeDialog();
					// Any HTTP status other than 200 ends here, before the body is read.
					if (status.getCode() != 200) {

						closeDialog();
						showToast("加载数据错误.");

					} else if (json != null && json.length() > 0) {

						// A missing "code" counts as 1, so a body such as {"pid":"7"} takes the
						// "no data" branch; only an explicit 0 builds the AppInfo.
						int code = json.isNull("code") ? 1 : json.getInt("code");
						if (code == 0) {

							AppInfo o = new AppInfo();
							// Each absent or null string field becomes "", so the detail screen
							// never receives null for these fields.
							o.setPid(json.isNull("pid") ? "" : json.getString("pid"));
							o.setPname(json.isNull("pname") ? "" : json.getString("pname"));
							o.setPackageName(json.isNull("package") ? "" : json.getString("package"));
							o.setLogo(json.isNull("logo") ? "" : json.getString("logo"));
							o.setContentid(json.isNull("contentid") ? "" : json.getString("contentid"));
							o.setPdic(json.isNull("pdic") ? "" : json.getString("pdic"));
							o.setVer(json.isNull("ver") ? "" : json.getString("ver"));

							o.setPic_a(json.isNull("pic_a") ? "" : json.getString("pic_a"));
							o.setPic_b(json.isNull("pic_b") ? "" : json.getString("pic_b"));
							o.setPic_c(json.isNull("pic_c") ? "" : json.getString("pic_c"));
							o.setPic_d(json.isNull("pic_d") ? "" : json.getString("pic_d"));

							// Absent numeric fields become 0; a value that is present but not
							// numeric throws JSONException, which the catch below turns into an
							// error toast.
							o.setAppsize(json.isNull("appsize") ? 0 : json.getLong("appsize"));
							o.setMinsdk(json.isNull("minsdk") ? 0 : json.getInt("minsdk"));
							o.setCommentcount(json.isNull("commentcount") ? 0 : json.getInt("commentcount"));
							o.setDownloadcount(json.isNull("downloadcount") ? 0 : json.getInt("downloadcount"));

							o.setUploadtime(json.isNull("uploadtime") ? "" : json.getString("uploadtime"));
							o.setShareURL(json.isNull("wapurl") ? "" : json.getString("wapurl"));

							// Unlike the other string fields, tagid falls back to "1" rather than
							// "".
							o.setTagid(json.isNull("tagid") ? "1" : json.getString("tagid"));

							Bundle bd = new Bundle();
							bd.putSerializable("bean", o);
							Intent itt = new Intent(PushDetailActivity.this, MallAppDetailActivity.class);
							itt.putExtras(bd);
							startActivity(itt);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

						} else {

							closeDialog();
							showToast("暂时没有数据,请稍后重试.");

						}

					} else {

						closeDialog();
						showToast("暂时没有数据,请稍后重试.");

					}
				} catch (Exception e) {
					e.printStackTrace();
					closeDialog();
					showToast("加载数据错误.");
				}

			}
		});
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Single dialog shared by the database load and the app-detail request.
	 */
	ProgressDialog pDialog = null;

	private void CreateProgressDialog(String msg) {
		// Dismisses any dialog still showing, so at most one is visible at a time.
		closeDialog();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		// The back key can cancel the dialog but an outside touch cannot; cancelling only
		// dismisses it, and the running task or request still completes.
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

	/**
	 * Finishes with the right-hand slide, the reverse of the animation used to open the follow-up
	 * screens.
	 */
	private void exit() {

		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		// Only the first back key-down, with no repeats, is handled here and returns true; the
		// key-up and all other keys go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			exit();
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	public void onStart() {
		// The lifecycle overrides from here on only log and call super.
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
	}

}
