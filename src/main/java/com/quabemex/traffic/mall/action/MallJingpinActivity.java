/*
 * Shows a paged app list in three categories (1 recommended, 2 newest, 3 must-have), with an ad
 * banner above it, inside two levels of parent activities. onCreate builds the tabs and the list,
 * requests the ads once and loads category 1. switchData, onRefresh and onLoadMore each reset or
 * advance pageno and then call loadData, whose callback appends the parsed rows to appDatas and
 * hands that list to the adapter. The methods share type, pageno, bean (which holds the server's
 * total once a reply arrives) and appDatas, whose identity tells the callback whether its reply is
 * still current. A receiver registered in onCreate stops the banner and unregisters itself when
 * its callbacks fire.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.MainActivity;
import com.quabemex.traffic.MyApplication;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.adapter.AppListAdapter;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.mall.bean.MallBean;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.broadcast.MyBroadcast;
import com.quabemex.traffic.util.receiver.ISystemMessageExchange;
import com.quabemex.traffic.util.receiver.SystemMessageExchangeBroadcastReciver;
import com.quabemex.traffic.view.self.BannerView;
import com.quabemex.traffic.view.xListView.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 精品市场 */
public class MallJingpinActivity extends Activity implements XListView.IXListViewListener {
	private static final String TAG = MallJingpinActivity.class.getSimpleName();
	MyApplication app;
	
	MainActivity main;
	MySharedPreferences sp= null;
	int type = 1;//当前分类 1:推荐 2:最新 3:必备
	int pageno =0;//当前页，从0开始
	int pageSize =20;//一页中数据数量
	/**
	 * Set in loadData and cleared in the callback's finally block. Only onLoadMore checks it, so a
	 * tab switch or a refresh can still start a request while another one is out.
	 */
	boolean loading = false;//是否有一页正在加载
	ProgressDialog pDialog = null;
	/**
	 * Replaced by initData, so getTotal() is whatever the new bean starts with until a reply with
	 * code 0 sets it from "size".
	 */
	MallBean bean;
	XListView appListView;
	AppListAdapter adapter;
	ArrayList<AppInfo> appDatas;
	/**
	 * Filled only by loadAdvertisement's callback, which appends; the list is never cleared.
	 */
	ArrayList<AppInfo> adAppDatas;
	AQuery aq;
	
	TextView tabItemLeft,tabItemMid,tabItemRight;
	private BannerView bannerView;
	DownloadManager mDownloadManager;
	
	/**
	 * Read once in onCreate and later passed to addBanner as the banner width.
	 */
	int displayW =0;//屏幕宽度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_jingpin);
		
		app = (MyApplication)getApplication();
		// The activity must be hosted two levels deep, because getParent() returns null for a
		// top-level activity and the chained call would then throw.
		main = (MainActivity)this.getParent().getParent();
		sp = new MySharedPreferences(this);
		mDownloadManager = new DownloadManager(getContentResolver(),getPackageName());
		
		initData();
		aq = new AQuery(this);
		displayW = getWindowManager().getDefaultDisplay().getWidth();
		MyLog.e(TAG, "displayW==="+displayW);
		
		tabItemLeft = (TextView) findViewById(R.id.tabItemLeft);
		tabItemLeft.setText("推荐");
		tabItemMid = (TextView) findViewById(R.id.tabItemMid);
		tabItemMid.setText("最新");
		tabItemRight = (TextView) findViewById(R.id.tabItemRight);
		tabItemRight.setText("必备");
		
		tabItemLeft.setOnClickListener(listener);
		tabItemMid.setOnClickListener(listener);
		tabItemRight.setOnClickListener(listener);
		
		appListView = (XListView) findViewById(R.id.appListView);
		appListView.setPullLoadEnable(true);
		adapter = new AppListAdapter(this,aq);
		// The adapter holds this first list only briefly. switchData() below replaces appDatas,
		// and the first response hands the new list to the adapter.
		adapter.setData(appDatas);
		adapter.setApps(MyApplication.myApp.getAlreadApp());
		appListView.setAdapter(adapter);
		appListView.setXListViewListener(this);
		appListView.setOnItemClickListener(listItemClickListener);
		// This is a second way to trigger onLoadMore, beside the pull-up that
		// setPullLoadEnable(true) turns on; both go through the same loading guard.
		appListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
        	@Override
        	public void onScrollStateChanged(AbsListView view , int scrollState)
        	{
        		// True when the last visible row is the last row and the list is scrolled off its
        		// top. For example, with 23 rows and the last visible position at 22, 22-1 ==
        		// 23-2. A list that fits on one screen never triggers this.
        		if(view.getLastVisiblePosition()-1 == (view.getCount() - 2) && view.getFirstVisiblePosition() != 0) 
                { 
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
                    { 
                        onLoadMore(); 
                    } 
        		}
        	}
        	
        	@Override
        	public void onScroll(AbsListView view , int firstVisibleItem , int visibleItemCount , int totalItemCount)
        	{}
        });
		adAppDatas = new ArrayList<AppInfo>();
		loadAdvertisement();
		// Runs after adAppDatas exists. It replaces the appDatas from initData above, so the
		// adapter keeps the earlier list until the first reply arrives.
		switchData(1);//加载第一类App
		
		registerBroadcastReceiver();
	}
	
	/**
	 * Sets the first page and gives a fresh bean and a fresh list. A new list is allocated rather
	 * than the old one cleared, because loadData's callback compares list identity.
	 */
	private void initData(){
		pageno =0;
		pageSize =20;
		bean = new MallBean();
		appDatas = new ArrayList<AppInfo>();
	}
	
	/**
	 * All three tabs are first painted as normal and then only the chosen one is highlighted. A
	 * cid other than 1–3 leaves every tab normal but is still sent as the category.
	 */
	private void switchData(int cid){
		type = cid;
		initData();
		
		tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_normal);
		tabItemLeft.setTextColor(Color.parseColor("#f5316d"));
		tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_normal);
		tabItemMid.setTextColor(Color.parseColor("#f5316d"));
		tabItemRight.setBackgroundResource(R.drawable.bg_category_right_normal);
		tabItemRight.setTextColor(Color.parseColor("#f5316d"));
		if(type==1){
			tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_focus);
			tabItemLeft.setTextColor(Color.parseColor("#FFFFFF"));
		}else if(type==2){
			tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_focus);
			tabItemMid.setTextColor(Color.parseColor("#FFFFFF"));
		}else if(type==3){
			tabItemRight.setBackgroundResource(R.drawable.bg_category_right_focus);
			tabItemRight.setTextColor(Color.parseColor("#FFFFFF"));
		}
		
		// Only tab switches show the dialog; refresh and load-more rely on the list's own
		// indicators. The callback closes it, but a dropped stale reply returns before reaching
		// closeDialog.
		CreateProgressDialog("数据加载中...");
		loadData();
	}
	
	/**
	 * Ends both the pull-down and pull-up states and stamps the header with the current time. The
	 * error branches call it, and the finally block calls it again.
	 */
	private void onLoadEnd(){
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
		if(loading) return;// the page asked for last has not come back yet
		// Example: with a total of 45 and a pageSize of 20, pageno 0 gives 20<45 and loads page 1,
		// pageno 1 gives 40<45 and loads page 2, and pageno 2 gives 60>=45 and ends. With no reply
		// yet, the total from a new bean decides.
		if((pageno+1)*pageSize>=bean.getTotal()){//最后一页
			onLoadEnd();
			showToast("数据已经加载完毕.");
		}else{
			// The page number moves forward before the request is made; the callback moves it back
			// if the page did not load.
			pageno++;
			loadData();
		}
	}
	
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// List positions are ahead of appDatas by the header rows (pull header, banner).
			AppInfo o = appDatas.get(position-appListView.getHeaderViewsCount());
			MyLog.e(TAG, "listItemClickListener.o.getContentid()="+o.getContentid());
			Bundle bd = new Bundle();
			// The whole AppInfo is passed as a Serializable extra under the key "bean".
			bd.putSerializable("bean", o);
			Intent itt = new Intent(MallJingpinActivity.this,MallAppDetailActivity.class);
			itt.putExtras(bd);
			startActivity(itt);
		}
    };
    
    /**
     * The request carries the category, the zero-based page, the page size, the network flag and
     * the stored user ID. A reply is parsed into AppInfo rows, with "" for missing strings, 0 for
     * missing numbers and "1" for a missing tagid.
     */
    private void loadData(){
    	loading = true;
    	String url = "http://mall.example/applist?cid=" +type
                + "&page=" + pageno
                + "&pn=" + pageSize
                + "&net=" + AndroidTools.isNetworkConnected(this)
                + "&userid=" + sp.getUserID()
        		;
    	MyLog.e(TAG, "url="+url);
		// This captures which list the request was made for, before any later initData swaps
		// appDatas.
		final ArrayList<AppInfo> requestDatas = appDatas;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
            public void callback(String url, JSONObject json, AjaxStatus status) {
            	// A reply for a list that a refresh or another tab has replaced is dropped.
            	if (requestDatas != appDatas) return;
            	boolean loaded = false;
            	try{
            		closeDialog();
            		if (status.getCode() == 200){
            			if(json!=null&&json.length()>0){
            				// A missing code counts as 1, so a reply without one takes the error
            				// branch.
            				bean.setCode(json.isNull("code")?1:json.getInt("code"));
            				bean.setMsg(json.isNull("msg")?"":json.getString("msg"));
            				if(bean.getCode()==0){
            					bean.setTotal(json.isNull("size")?0:json.getInt("size"));
            					// This is set before the array is parsed. A reply with code 0 and
            					// no "p" entries, or one that throws part way through the array,
            					// still counts as loaded, so pageno is not rolled back.
            					loaded = true;
            					JSONArray jArr=null;
            					jArr = json.isNull("p")?null:json.getJSONArray("p");
                				if(jArr!=null&&jArr.length()>0){
                					for(int i=0; i<jArr.length(); i++){
                						JSONObject jo = jArr.getJSONObject(i);
                						AppInfo o = new AppInfo();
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
            				}else{
                        		onLoadEnd();
                        		showToast("加载数据错误.");
                        	}
            			}else{
                    		onLoadEnd();
                    		showToast("暂时没有数据,请稍后重试.");
                    	}
            		}else{
                		onLoadEnd();
                		showToast("加载数据错误.");
                	}
            	}catch(Exception e){
            		e.printStackTrace();
            		onLoadEnd();
            		showToast("加载数据错误.");
            	}finally{
            		// A page that did not load is asked for again by the next load-more.
            		if (!loaded && pageno > 0) pageno--;
            		loading = false;
            		// Runs on every path, so the adapter always gets the current appDatas. That
            		// includes rows added before a parse error stopped the loop part way through
            		// the array.
            		onLoadEnd();
            		adapter.setData(appDatas);
    				adapter.notifyDataSetChanged();
            	}
            }
        });
    }
    
    /**
     * Asks for the ad list once. Each entry whose adtype is not "1" is parsed into adAppDatas, and
     * if any entries were collected, a new banner is built and added to the list.
     */
    private void loadAdvertisement(){
    	String url = "http://mall.example/adlistuf";
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
            	try{
            		if (status.getCode() == 200){
            			if(json!=null&&json.length()>0){
            				int _code = json.isNull("code")?1:json.getInt("code");
            				if(_code==0){
            					JSONArray jArr=null;
            					jArr = json.isNull("p")?null:json.getJSONArray("p");
                				if(jArr!=null&&jArr.length()>0){
                					for(int i=0; i<jArr.length(); i++){
                						JSONObject jo = jArr.getJSONObject(i);
                						
                						//跳过 adtype 为 1 的条目
                						String adtype = jo.isNull("adtype")?"0":jo.getString("adtype");
                						if(!adtype.equals("1")){
                							AppInfo o = new AppInfo();
                							o.setAdtype(adtype);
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
                							o.setAdimage(jo.isNull("adimage")?"":jo.getString("adimage"));
                							o.setAppsize(jo.isNull("appsize")?0:jo.getLong("appsize"));
                							o.setMinsdk(jo.isNull("minsdk")?0:jo.getInt("minsdk"));
                							o.setCommentcount(jo.isNull("commentcount")?0:jo.getInt("commentcount"));
                							o.setDownloadcount(jo.isNull("downloadcount")?0:jo.getInt("downloadcount"));
                							o.setUploadtime(jo.isNull("uploadtime")?"":jo.getString("uploadtime"));
                    						adAppDatas.add(o);
                						}
                					}
                				}
            				}
            			}
            		}
            	}catch(Exception e){
            		e.printStackTrace();
            		// A parse error returns before the banner step, so rows added before the
            		// failure are not shown.
            		return;
            	}
            	if(adAppDatas!=null&&adAppDatas.size()>0){
	                // An existing banner is stopped before its replacement is built.
	                if(bannerView!=null){
	                	bannerView.onStop();
	                }
	        		bannerView = new BannerView(MallJingpinActivity.this,adAppDatas);
	        		appListView.addBanner( bannerView, displayW);
            	}
            }
        });
    }
    
    /**
     * Tapping the tab that is already active does nothing: it neither reloads nor sends a
     * statistics point.
     */
    View.OnClickListener listener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	if(v.getId()==R.id.tabItemLeft){//推荐
        		if(type!=1){
        			switchData(1);
        			AndroidTools.sendStaticsPoint(MallJingpinActivity.this, 8013, null);
        		}
        	}else if(v.getId()==R.id.tabItemMid){//最新
        		if(type!=2){
        			switchData(2);
        			AndroidTools.sendStaticsPoint(MallJingpinActivity.this, 8014, null);
        		}
        	}else if(v.getId()==R.id.tabItemRight){//必备
        		if(type!=3){
        			switchData(3);
        			AndroidTools.sendStaticsPoint(MallJingpinActivity.this, 8015, null);
        		}
        	}
        }
    };
    /**
     * Any earlier dialog is dismissed first, so only one is on screen. The dialog is built on the
     * parent activity's context. Cancelling it with back only dismisses it; the request goes on
     * and its reply still fills the list.
     */
    private void CreateProgressDialog( String msg ){
        closeDialog();
        pDialog = new ProgressDialog(getParent());
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.setInverseBackgroundForced(false);
        pDialog.setCanceledOnTouchOutside( false );
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        pDialog.show();
    }
    private void closeDialog(){
        if ( pDialog != null){
            pDialog.dismiss();
        }
    }
    private void showToast(String msg){
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
	 * 关闭正在运行的线程
	 */
	public void removeRun() {
		if (bannerView != null)
			bannerView.onStop();
	}
	/**
	 * Registered once in onCreate. Unregistering happens only through destroyBR's
	 * removeBroadcastReceiver callback.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.MAINACTIVITYDESTROYBROADCAST);
		registerReceiver(destroyBR, intentFilter);
	}

	private void unRegisterBroadcastReceiver() {
		unregisterReceiver(destroyBR);
	}

	/**
	 * Maps the receiver's requests onto this activity: stop the banner, nothing for content
	 * observers, and unregister the receiver.
	 */
	SystemMessageExchangeBroadcastReciver destroyBR = new SystemMessageExchangeBroadcastReciver(
			new ISystemMessageExchange() {

				@Override
				public void removeThreadOrRunnable() {
					removeRun();
				}

				@Override
				public void removeContentObserver() {

				}

				@Override
				public void removeBroadcastReceiver() {
					unRegisterBroadcastReceiver();
				}
			});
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
    	// Dismisses any dialog still open, and then stops the banner.
    	closeDialog();
    	removeRun();
    }
}
