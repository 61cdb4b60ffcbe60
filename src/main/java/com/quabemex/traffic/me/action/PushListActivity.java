/*
 * Lists the push messages stored for the mobile number kept in MySharedPreferences and lets the
 * user open or delete them. getPushTask queries the database on a background thread and replaces
 * the adapter's list on the UI thread. A tap opens PushDetailActivity with the message's pushID. A
 * long press asks for confirmation, then deletes the row and runs getPushTask again to reload the
 * list.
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

import com.quabemex.traffic.R;
import com.quabemex.traffic.me.adapter.PushListAdapter;
import com.quabemex.traffic.me.bean.PushBean;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.providers.MyDBHelper;
import com.quabemex.traffic.view.self.MySelfInfoDialog;

import java.util.ArrayList;

/***
 * 该类为个人中心推送消息列表页
 */
public class PushListActivity extends Activity implements View.OnClickListener {

	private static final String TAG = PushListActivity.class.getSimpleName();

	Button backBtn;
	ListView pushListView;

	MyDBHelper db;
	MySharedPreferences sp;
	/**
	 * Replaced by each task result; the tap and long-press handlers index this same list by
	 * position.
	 */
	ArrayList<PushBean> datas;
	PushListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_push);

		sp = new MySharedPreferences(this);
		db = new MyDBHelper(getContentResolver());
		datas = new ArrayList<PushBean>();

		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		pushListView = (ListView) findViewById(R.id.pushListView);
		adapter = new PushListAdapter(this);
		adapter.setData(datas);
		pushListView.setAdapter(adapter);
		pushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int posi, long id) {
				// Only the pushID is passed on; the detail screen loads its rows itself.
				PushBean bean = datas.get(posi);

				Intent itt = new Intent(PushListActivity.this, PushDetailActivity.class);
				itt.putExtra("pushID", bean.getPushID());
				startActivity(itt);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		pushListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int posi, long id) {
				PushBean bean = datas.get(posi);
				showDeletePushDialog(bean);
				// Returning true consumes the long press, so the normal item click is not also
				// fired.
				return true;
			}
		});

		CreateProgressDialog("数据获取中...");
		// The stored mobile number is the task's only parameter and selects whose messages are
		// loaded.
		new getPushTask().execute(sp.getMobile());
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.backBtn) {
			exit();
		}
	}

	/**
	 * Shared handler for the cancel choice; it only closes the dialog.
	 */
	private DialogInterface.OnClickListener getNullClickHandler() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}

	private DialogInterface.OnClickListener getDeletePushClickHandler(final PushBean bean) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Deletes first, then reloads, so the refreshed list no longer contains the
				// removed row; the reload shows no progress dialog.
				db.deletePush(bean.getPushID());
				dialog.dismiss();
				new getPushTask().execute(sp.getMobile());
			}
		};
	}

	private void showDeletePushDialog(final PushBean bean) {

		MySelfInfoDialog.Builder alertBuilder = new MySelfInfoDialog.Builder(this);
		alertBuilder.setTitle("删除消息");
		alertBuilder.setMessage("您确定要删除该消息吗？");
		// The button set through setPositiveButton carries the cancel label and does nothing,
		// while the one set through setNegativeButton carries the confirm label and deletes.
		alertBuilder.setPositiveButton("取消", getNullClickHandler());
		alertBuilder.setNegativeButton("确认", getDeletePushClickHandler(bean));
		alertBuilder.create().show();
	}

	/***
	 * 获取个人中心推送消息
	 * 
	 */
	private class getPushTask extends AsyncTask<String, Integer, ArrayList<PushBean>> {

		@Override
		protected void onPostExecute(ArrayList<PushBean> ds) {
			closeDialog();

			// Unlike the detail screen, an empty result keeps this screen open and only shows a
			// toast.
			datas = ds;
			adapter.setData(datas);
			adapter.notifyDataSetChanged();

			if (ds == null || ds.size() <= 0) {
				showToast("您目前暂时未接收到消息.");
			}
		}

		@Override
		protected ArrayList<PushBean> doInBackground(String... params) {

			String mobile = params[0];

			// Runs on the background thread, so the database query does not block the UI.
			ArrayList<PushBean> datas = db.searchPush(mobile);

			return datas;
		}

	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	ProgressDialog pDialog = null;

	/**
	 * Closes any previous dialog before creating a new one; it can be cancelled with back but not
	 * by touching outside it.
	 */
	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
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
	 * Closes with the top slide pair instead of the left/right pairs used when opening detail
	 * screens.
	 */
	private void exit() {

		finish();
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		// The first back key-down is consumed here so that exit applies its animation; other
		// events go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			exit();
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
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
	}

}
