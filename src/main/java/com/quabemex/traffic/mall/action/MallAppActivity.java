/*
 * Shows an app store screen with three tabs. Two tabs fill a pull-to-refresh, paged app list from
 * a JSON service, and one fills a category grid from another service. switchData restyles the
 * tabs, picks which view is visible and starts a load. The list loader appends parsed AppInfo
 * entries to appDatas, which initData replaces on each refresh or list-tab switch. The type field
 * is shared by the tab handlers and the request URL, while pageno and bean's total decide when
 * paging ends. Taps open a detail or category screen, with the tapped item passed in the intent's
 * extras.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.AppCategoryAdapter;
import com.quabemex.traffic.mall.adapter.AppListAdapter;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.mall.bean.Category;
import com.quabemex.traffic.mall.bean.MallBean;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.view.xListView.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the XListView listener, so pulling down calls onRefresh and pulling up calls
 * onLoadMore.
 */
public class MallAppActivity extends Activity implements XListView.IXListViewListener{
	private static final String TAG = MallAppActivity.class.getSimpleName();
	
	TextView tabItemLeft,tabItemMid,tabItemRight;
	XListView appListView;
	GridView appGridView;
	LinearLayout adLayout;
	AppListAdapter adapter;
	AppCategoryAdapter gridAdapter;
	// 分页
	int type=4;
	/**
	 * Zero-based page index sent as page. onLoadMore raises it, and the list loader lowers it
	 * again when that page fails.
	 */
	int pageno=0;
	int pageSize=20;
	/**
	 * Holds the code, message and total count of the latest list reply; the total gates
	 * onLoadMore.
	 */
	MallBean bean;
	ArrayList<AppInfo> appDatas;
	/**
	 * Filled by loadCategory and kept across tab switches, so the middle tab fetches only while
	 * this list is empty.
	 */
	ArrayList<Category> categorys;
	DownloadManager mDownloadManager;
	
	/**
	 * Holds the latest progress dialog. CreateProgressDialog dismisses the previous one before
	 * making a new one.
	 */
	ProgressDialog pDialog=null;
	AQuery aq;
	MySharedPreferences sp=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_app);
		sp=new MySharedPreferences(this);
		mDownloadManager=new DownloadManager(
				getContentResolver(), getPackageName());
		aq=new AQuery(this);
		categorys=new ArrayList<Category>();
		// Must run before adapter.setData below, because appDatas is only created here.
		initData();
		tabItemLeft = ((TextView) findViewById(R.id.tabItemLeft));
		tabItemLeft.setText("热门");
		tabItemMid = ((TextView) findViewById(R.id.tabItemMid));
		tabItemMid.setText("分类");
		tabItemRight = ((TextView) findViewById(R.id.tabItemRight));
		tabItemRight.setText("排行");
		tabItemLeft.setOnClickListener(listener);
		tabItemMid.setOnClickListener(listener);
		tabItemRight.setOnClickListener(listener);
		appListView = (XListView) findViewById(R.id.appListView);
		appListView.setPullLoadEnable(true);
		adapter = new AppListAdapter(this,aq);
		adapter.setData(appDatas);
		adapter.setApps(MyApplication.myApp.getAlreadApp());
		appListView.setAdapter(adapter);
		appListView.setXListViewListener(this);
		appListView.setOnItemClickListener(listItemClickListener);
		appGridView=(GridView)findViewById(R.id.appGridView);
		gridAdapter=new AppCategoryAdapter(this);
		gridAdapter.setData(categorys);
		appGridView.setAdapter(gridAdapter);
		appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int index, long id) {
					// The grid index is used as is, unlike the list, whose positions are offset by
					// one.
					Category o=categorys.get(index);
					Bundle b=new Bundle();
					b.putString("cid", o.getCid()+"");
					b.putString("cname",o.getCname());
					Intent itt=new Intent(MallAppActivity.this,MallCategoryActivity.class);
					itt.putExtras(b);
					startActivity(itt);
			}
		});
		// Starts on the left tab, which loads the first page of the list.
		switchData(4);
	}
	/**
	 * Resets paging to page 0 with 20 items per page and swaps in a new bean and a new empty
	 * appDatas. The swap is what makes callbacks for the old list drop their results.
	 */
	private void initData(){
		pageno=0;
		pageSize=20;
		bean=new MallBean();
		appDatas=new ArrayList<AppInfo>();
	}
	/**
	 * Takes a tab type (4 left, 100 middle, 5 right), resets all three tabs to the normal look,
	 * then highlights the chosen one. List tabs restart paging and reload from page 0; the grid
	 * tab fetches only when categorys is still empty. Any other value leaves every tab
	 * unhighlighted and loads nothing.
	 */
	private void switchData(int cid){
		type=cid;
		tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_normal);
		tabItemLeft.setTextColor(Color.parseColor("#f5316d"));
		tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_normal);
		tabItemMid.setTextColor(Color.parseColor("#f5316d"));
		tabItemRight.setBackgroundResource(R.drawable.bg_category_right_normal);
		tabItemRight.setTextColor(Color.parseColor("#f5316d"));
		if(type==4){
			tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_focus);
			tabItemLeft.setTextColor(Color.parseColor("#FFFFFF"));
			initData();
			appGridView.setVisibility(View.GONE);
			appListView.setVisibility(View.VISIBLE);
			CreateProgressDialog("数据加载中...");
			loadAppList();
		}else if(type==100){
			tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_focus);
			tabItemMid.setTextColor(Color.parseColor("#FFFFFF"));
			appGridView.setVisibility(View.VISIBLE);
			appListView.setVisibility(View.GONE);
			if(categorys==null||categorys.size()<=0){
				CreateProgressDialog("数据加载中...");
				loadCategory();
			}
		}else if(type==5){
			tabItemRight.setBackgroundResource(R.drawable.bg_category_right_focus);
			tabItemRight.setTextColor(Color.parseColor("#FFFFFF"));
			initData();
			appGridView.setVisibility(View.GONE);
			appListView.setVisibility(View.VISIBLE);
			CreateProgressDialog("数据加载中...");
			loadAppList();
		}
	}
	AdapterView.OnItemClickListener listItemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// List positions run one ahead of appDatas, so position 1 opens the first entry,
			// appDatas index 0.
			AppInfo o=appDatas.get(position-1);
			Bundle bd=new Bundle();
			bd.putSerializable("bean",o);
			Intent itt=new Intent(MallAppActivity.this,MallAppDetailActivity.class);
			itt.putExtras(bd);
			startActivity(itt);
		}
	};
	/**
	 * A tab reacts only when it is not already the current type, so tapping the active tab neither
	 * reloads nor sends another statistics point.
	 */
	View.OnClickListener listener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.tabItemLeft){
				if(type!=4){
					switchData(4);
					AndroidTools.sendStaticsPoint(MallAppActivity.this, 8018, null);
				}
			}else if(v.getId()==R.id.tabItemMid){
				if(type!=100){
					switchData(100);
					AndroidTools.sendStaticsPoint(MallAppActivity.this, 8019, null);
				}
			}else if(v.getId()==R.id.tabItemRight){
				if(type!=5){
					switchData(5);
					AndroidTools.sendStaticsPoint(MallAppActivity.this, 8021, null);
				}
			}
		}
	};
	/**
	 * Ends both pull indicators and stamps the current time as the last refresh time.
	 */
	private void onLoadEnd() {
		appListView.stopRefresh();
		appListView.stopLoadMore();
		appListView.setRefreshTime(DateTool.getCurAllTime());
	}
	/**
	 * Pulling down restarts from page 0 with a fresh list, without showing a progress dialog.
	 */
	@Override
	public void onRefresh() {
		initData();
		loadAppList();
	}
	@Override
	public void onLoadMore() {
		// With a total of 45 and pageSize 20: pageno 0 gives 20 < 45 and loads page 1, pageno 1
		// gives 40 < 45 and loads page 2, and pageno 2 gives 60 >= 45 and stops. A total of 0
		// stops at once.
		if ((pageno+1) * pageSize >= bean.getTotal()){
			onLoadEnd();
			showToast("数据已经加载完毕.");
		}else{
			pageno++;
			loadAppList();
		}
	}
	//load app list
	private void loadAppList(){
		// type goes in as cid, so the left and right tabs differ only by this value; net carries
		// the connection state reported by AndroidTools.
		String url="http://mall.example/applist?cid="+type
				+"&page="+pageno+"&pn="+pageSize
				+"&net="+AndroidTools.isNetworkConnected(MallAppActivity.this)
				+"&userid="+sp.getUserID();
//		Ajax
		final ArrayList<AppInfo> requestDatas = appDatas;
		aq.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A reply for a list that a refresh or another tab has replaced is dropped.
				if (requestDatas != appDatas) return;
				boolean loaded = false;
				try{
					// The dialog is closed before any outcome check, so it goes away on success
					// and on error alike.
					closeDialog();
					if (status.getCode() != 200) {
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					if (json != null&&json.length()>0) {
						// A missing code counts as 1, which fails the check below.
						bean.setCode(json.isNull("code")?1:json.getInt("code"));
						bean.setMsg(json.isNull("msg")?"":json.getString("msg"));
					}else{
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
						return ;
					}
					if(bean.getCode()!=0){
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					// size is the server's total item count used by onLoadMore. loaded is set as
					// soon as the code is 0, so a reply with an empty p array still counts as a
					// loaded page.
					bean.setTotal(json.isNull("size")?0:json.getInt("size"));
					loaded = true;
					JSONArray jArr=json.isNull("p")?null:json.getJSONArray("p");
					if(jArr!=null&&jArr.length()>0){
						JSONObject jo;
						AppInfo o;
						for(int i=0;i<jArr.length();i++){
							jo=jArr.getJSONObject(i);
							o=new AppInfo();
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
							// tagid falls back to "1" where the other string fields fall back to
							// an empty string.
							o.setTagid(jo.isNull("tagid")?"1":jo.getString("tagid"));
							// Entries are appended, so pages build up in appDatas until initData
							// replaces the list.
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
					// Runs even after the early returns and the catch. The refresh and load-more
					// indicators are always stopped, and the adapter always gets the current
					// appDatas.
					onLoadEnd();
					// initData replaces appDatas with a new list, so the adapter must be handed
					// the current list here, not only once in onCreate.
					adapter.setData(appDatas);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Fetches categories and appends them to categorys. The finally block refreshes the grid after
	 * success and after every failure path; paging and the list indicators are not touched.
	 */
	private void loadCategory(){
		String url="http://mall.example/clist?cid=100";
		aq.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try{
					closeDialog();
					if (status.getCode() != 200) {
						showToast("加载数据错误.");
						return;
					}
					int _code=1;
					if (json != null&&json.length()>0) {
						// Only code is read from the reply. The message is ignored, and a missing
						// code counts as 1.
						_code = json.isNull("code")?1:json.getInt("code");
					}else{
						showToast("暂时没有数据,请稍后重试.");
						return;
					}
					if(_code!=0){
						showToast("加载数据错误.");
						return;
					}
					JSONArray jArr=json.isNull("p")?null:json.getJSONArray("p");
					if(jArr!=null&&jArr.length()>0){
						JSONObject jo;
						Category o;
						for(int i=0;i<jArr.length();i++){
							jo=jArr.getJSONObject(i);
							o=new Category();
							o.setCid(jo.isNull("cid")?0:jo.getInt("cid"));
							o.setCname(jo.isNull("cname")?"":jo.getString("cname"));
							o.setDesc(jo.isNull("desc")?"":jo.getString("desc"));
							categorys.add(o);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					showToast("加载数据错误.");
				}finally{
					gridAdapter.setData(categorys);
					gridAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Dismisses any open dialog first, so only one is shown. The dialog is built on getParent(),
	 * the activity this one is embedded in. Cancelling with back dismisses it but leaves the
	 * request running.
	 */
	private void CreateProgressDialog(String msg) {
		closeDialog();
		pDialog=new ProgressDialog(this.getParent());
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.setInverseBackgroundForced(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		pDialog.show();
	}
	/**
	 * Does nothing if no dialog was ever created. pDialog is not cleared, so a later call
	 * dismisses the same dialog again.
	 */
	private void closeDialog(){
		if(pDialog!=null){
			pDialog.dismiss();
		}
	}
	private void showToast(String msg){
		Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
	}
	/**
	 * The lifecycle overrides only log and call super.
	 */
	@Override
	public void onStart(){
		MyLog.e(TAG, "onStart");
		super.onStart();
	}
	@Override
	protected void onResume(){
		MyLog.e(TAG, "onResume");
		super.onResume();
	}
	@Override
	protected void onPause(){
		MyLog.e(TAG, "onPause");
		super.onPause();
	}
	@Override
	public void onStop(){
		MyLog.e(TAG, "onStop");
		super.onStop();
	}
	@Override
	protected void onDestroy(){
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Dismisses any open progress dialog when the activity is destroyed, so it does not
		// outlive the screen.
		closeDialog();
	}
}
