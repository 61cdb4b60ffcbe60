/*
 * Shows the current user's app history as a paged list that grows as the user pulls up for more.
 * Pull-to-refresh calls initData to reset the page, the totals bean and the list, then loads page
 * 0 again. Load-more moves to the next page only while earlier pages have not covered the server's
 * total. Each reply is parsed into AppInfo objects, appended to appDatas and handed to the
 * adapter. Tapping a row opens the detail screen with that AppInfo. The shared state is pageno,
 * bean and appDatas; the network callback reads and changes all three.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.AppListHistoryAdapter;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.mall.bean.MallBean;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.view.xListView.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallManagerHistoryActivity extends Activity implements XListView.IXListViewListener{

	private static final String TAG = MallManagerHistoryActivity.class.getSimpleName();
	AQuery aq;
	MySharedPreferences sp = null;
	DownloadManager mDownloadManager;
	XListView appListView;
	AppListHistoryAdapter adapter;
	
	/**
	 * pageno is a zero-based page index sent as "page", and pageSize is sent as "pn"; initData
	 * resets both.
	 */
	int pageno = 0;
	int pageSize = 20;
	
	/**
	 * bean holds the code, msg and total of the last reply that got past the status checks;
	 * onLoadMore compares pages against its total.
	 */
	MallBean bean;
	ArrayList<AppInfo> appDatas;
	ProgressDialog pDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_manager_history);
		
		sp = new MySharedPreferences(this);
		mDownloadManager =new DownloadManager(getContentResolver(),getPackageName());
		aq = new AQuery(this);
		
		//初始化数据
		initData();
		
		//初始化控件
		//列表信信
		appListView = (XListView)findViewById(R.id.appListView);
		//设置,可上拉
		appListView.setPullLoadEnable(true);
		//列表适配器
		adapter = new AppListHistoryAdapter(this, aq);
		// The adapter gets the same list instance that loadData appends to; a refresh makes a new
		// list, so the callback passes the current one to setData again.
		adapter.setData(appDatas);
		adapter.setApps(MyApplication.myApp.getAlreadApp());
		//添加列表适配器
		appListView.setAdapter(adapter);
		//设置监听,使可以上拉加载数据
		appListView.setXListViewListener(this);
		//设置列表监听器
		appListView.setOnItemClickListener(listItemClickListener);
		
		// The dialog is shown only for the first load; the callback closes it on every reply.
		CreateProgressDialog("正在加载数据...");
		loadData();
		
	}
	
	
	//初始化数据
	private void initData(){
		pageno = 0;
		pageSize = 20;
		bean = new MallBean();
		appDatas = new ArrayList<AppInfo>();
	}

	//数据加载结束
	private void onLoadEnd(){
		appListView.stopRefresh();
		appListView.stopLoadMore();
		appListView.setRefreshTime(DateTool.getCurAllTime());
	}
	
	//刷新
	@Override
	public void onRefresh() {
		initData();
		loadData();
	}

	//加载更多
	@Override
	public void onLoadMore() {
		// With pageSize 20 and a total of 45, pages 0 and 1 pass (20 < 45, 40 < 45) and lead to
		// pages 1 and 2; after page 2, 60 >= 45 stops loading.
		if((pageno+ 1)*pageSize >= bean.getTotal()){
			onLoadEnd();
			showToast("数据已经加载完毕.");
		}else{
			pageno ++;
			loadData();
		}
	}

	
	private void loadData(){
		String url = "http://mall.example/downlist?userid="+sp.getUserID()+"&page="+pageno+"&pn="+pageSize;
		// Captures the list that is current when the request starts; a later refresh swaps
		// appDatas, and the callback compares identities against this one.
		final ArrayList<AppInfo> requestDatas = appDatas;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A reply for a list that a refresh has replaced is dropped.
				if (requestDatas != appDatas) return;
				boolean loaded = false;
				try{
					closeDialog();
					// These early returns still run the finally block, so page rollback and the
					// adapter update happen on every error path.
					if(status.getCode() !=200){
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					
					if(json == null || json.length() <= 0){
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
						return;
					}
					
					// A missing "code" counts as 1, so the reply is treated as an error.
					bean.setCode(json.isNull("code")?1:json.getInt("code"));
					bean.setMsg(json.isNull("msg")?"":json.getString("msg"));
					if(bean.getCode() != 0 ){
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					bean.setTotal(json.isNull("size")?0:json.getInt("size"));
					// This is set only after the status, empty-body and code checks pass, so any
					// of those failures leads the finally block to roll back pageno.
					loaded = true;
					
					// Missing string fields become "", missing numbers become 0, and a missing
					// tagid becomes "1"; every parsed entry is appended after the rows already
					// shown.
					JSONArray jArr = json.isNull("p")?null:json.getJSONArray("p");
					if(jArr != null && jArr.length()>0){
						JSONObject jo;
						AppInfo o;
						for(int i = 0;i < jArr.length();i ++){
							jo = jArr.getJSONObject(i);
							o = new AppInfo();
							o.setPid(jo.isNull("pid")?"":jo.getString("pid"));
							o.setPname(jo.isNull("pname")?"":jo.getString("pname"));
							o.setPackageName(jo.isNull("package")?"":jo.getString("package"));
							o.setLogo(jo.isNull("logo")?"":jo.getString("logo"));
							o.setContentid(jo.isNull("contentid")?"":jo.getString("contentid"));
							o.setPdic(jo.isNull("pdic")?"":jo.getString("pdic"));
							o.setVer(jo.isNull("ver")?"":jo.getString("ver"));
							o.setPic_a(jo.isNull("pic_a")?"":jo.getString("pic_a"));
							o.setPic_b(jo.isNull("pic_b")?"":jo.getString("pic_b"));
							o.setPic_c(jo.isNull("pic_c")?"":jo.getString("pic_c"));
							o.setPic_d(jo.isNull("pic_d")?"":jo.getString("pic_d"));
							o.setAppsize(jo.isNull("appsize")?0:jo.getLong("appsize"));
							o.setMinsdk(jo.isNull("minsdk")?0:jo.getInt("minsdk"));
							o.setCommentcount(jo.isNull("commentcount")?0:jo.getInt("commentcount"));
							o.setDownloadcount(jo.isNull("downloadcount")?0:jo.getInt("downloadcount"));
							o.setUploadtime(jo.isNull("uploadtime")?"":jo.getString("uploadtime"));
							o.setShareURL(jo.isNull("wapurl")?"":jo.getString("wapurl"));
							o.setTagid(jo.isNull("tagid")?"1":jo.getString("tagid"));
							appDatas.add(o);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					onLoadEnd();
					showToast("加载数据错误.");
				}finally{
					// A page that did not load is asked for again by the next load-more.
					if (!loaded && pageno > 0) pageno--;
					onLoadEnd();
					adapter.setData(appDatas);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	//设置列表监听器
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// List positions are one higher than appDatas indices, so position 1 maps to the first
			// item.
			AppInfo o = appDatas.get(position-1);
			
			Bundle bd = new Bundle();
			bd.putSerializable("bean", o);
			Intent itt = new Intent(MallManagerHistoryActivity.this,MallAppDetailActivity.class);
			itt.putExtras(bd);
			startActivity(itt);
		}
	};
	
	
	private void CreateProgressDialog(String msg) {
		// Dismisses any dialog already showing before the reference is replaced.
		closeDialog();
		// Uses the grandparent activity as the dialog's context, so this activity must be embedded
		// two levels deep; otherwise getParent() returns null and this line throws.
		pDialog = new ProgressDialog(this.getParent().getParent());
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
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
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
		// Dismisses the dialog in case no reply arrived before the activity ended.
		closeDialog();
	}
}
