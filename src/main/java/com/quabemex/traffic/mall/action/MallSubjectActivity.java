/*
 * Shows the mall's list of topics, fetched once as JSON when the screen opens, and opens a
 * category screen for the tapped topic. onCreate binds the adapter to the subjectDatas list,
 * passes it the display width and starts the single request. The ajax callback appends parsed
 * topics to that same list and redraws. There is no paging or refresh, so that one load is the
 * only thing that fills the list.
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
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.SubjectListAdapter;
import com.quabemex.traffic.mall.bean.Subject;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallSubjectActivity extends Activity
{
	private static final String TAG = MallSubjectActivity.class.getSimpleName();

	ArrayList<Subject> subjectDatas;// 专题列表数据
	SubjectListAdapter adapter;

	AQuery aq;
	Button backBtn;
	/**
	 * Screen width in pixels, read once in onCreate and passed to SubjectListAdapter.
	 */
	int displayW = 0;
	ListView subjectListView;

	MySharedPreferences sp = null;
	// 创建进度框
	ProgressDialog pDialog = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.mall_subject);
		sp = new MySharedPreferences(this);
		aq = new AQuery(this);
		subjectDatas = new ArrayList<Subject>();
		
		displayW = this.getWindowManager().getDefaultDisplay().getWidth();
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(clickListener);
		
		subjectListView = (ListView) findViewById(R.id.subjectListView);
		adapter = new SubjectListAdapter(this, aq, displayW);
		adapter.setData(subjectDatas);
		subjectListView.setAdapter(adapter);
		subjectListView.setOnItemClickListener(listItemClickListener);
		
		CreateProgressDialog("正在加载数据...");
		loadData();
	}
	
	/*
	 * 点击返回按钮，关闭activity
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v.getId() == R.id.backBtn)
			{
				exit();
			}
		}
	};

	/*
	 * ListView的Item点击事件
	 */
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions map straight onto subjectDatas here, with no offset.
			Subject bean = subjectDatas.get(position);
			Bundle bundle = new Bundle();
			// A topic opens as a category: its tid goes in as cid and its title as cname.
			bundle.putString("cid", bean.getTid());
			bundle.putString("cname", bean.getTitle());
			Intent intent = new Intent(MallSubjectActivity.this, MallCategoryActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// The push-left animation slides the category screen in, while leaving this screen
			// uses push-top.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	};

	/*
	 * 连接网络请求数据
	 */
	private void loadData()
	{
		// A fixed URL with no paging, keyword or user parameters, so each call fetches the whole
		// topic list.
		String url = "http://mall.example/appzt";
		MyLog.e(TAG, "url=" + url);
		// This callback has no staleness check, unlike the search screen, because loadData runs
		// only from onCreate and subjectDatas is never replaced.
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				try
				{
					// Closing the dialog first means every reply that reaches the callback
					// dismisses it, including failures.
					closeDialog();
					if (status.getCode() != 200)
					{
						showToast("加载数据错误.");
						return;
					}

					if (json == null || json.length() <= 0)
					{
						showToast("暂时没有数据,请稍后重试.");
						return;
					}

					// A missing code counts as 1, so topics are parsed only when the server
					// returns an explicit 0.
					int code = json.isNull("code") ? 1 : json.getInt("code");
					if (code != 0)
					{
						showToast("加载数据错误.");
						return;
					}

					JSONArray jArr = json.isNull("p") ? null : json.getJSONArray("p");
					if (jArr != null && jArr.length() > 0)
					{
						for (int i = 0; i < jArr.length(); i++)
						{
							JSONObject just = jArr.getJSONObject(i);
							Subject o = new Subject();

							// Null or absent fields become empty strings. tid and title are the
							// values later sent to the category screen.
							o.setTid(just.isNull("tid") ? "" : just.getString("tid"));
							o.setTitle(just.isNull("title") ? "" : just.getString("title"));
							o.setBrief(just.isNull("brief") ? "" : just.getString("brief"));
							o.setImg(just.isNull("img") ? "" : just.getString("img"));
							// Appended to the same list the adapter was given in onCreate.
							subjectDatas.add(o);
						}
					}
					else
					{
						showToast("暂时没有数据,请稍后重试.");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					showToast("加载数据错误.");
				}
				finally
				{
					// The finally block runs after early returns and exceptions too, so the list
					// is always redrawn with whatever subjectDatas holds.
					adapter.setData(subjectDatas);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 创建进度条
	 */
	private void CreateProgressDialog(String msg)
	{
		// Any earlier dialog is dismissed before a new one is shown, so dialogs never stack.
		closeDialog();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		// 设置进度条是否为不明确
		pDialog.setIndeterminate(false);
		// 设置进度条是否可以按退回键取消
		pDialog.setCancelable(true);
		// 设置是否强制反色背景
		pDialog.setInverseBackgroundForced(false);
		// 设置触摸对话框以外的地方不取消对话框
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Back only hides the dialog. The request still completes and fills the list.
				dialog.dismiss();
			}
		});
		// 显示进度框
		pDialog.show();
	}
	
	/*
	 * 关闭进度框
	 */
	private void closeDialog()
	{
		if (pDialog != null)
			pDialog.dismiss();
	}
	
	/*弹出提示信息*/
	private void showToast(String msg)
	{
		Toast.makeText(MallSubjectActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/*显示抽屉动画*/
	private void exit()
	{
		finish();  
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	/**
	 * 监听后退键
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the first down event of a back press is consumed. Repeats and the up event go to
		// the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
		{
			exit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onStart()
	{
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop()
	{
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Dismisses a dialog that may still be open if the screen closes before the reply arrives.
		closeDialog();
	}

}
