/*
 * Shows monthly data packages in a pull-to-refresh list with three category tabs, fetches them
 * page by page as JSON, and opens the chosen package's purchase page. A tab click goes through
 * switchData, which restyles the tabs and, when the network is up, resets paging with initData and
 * then calls loadData; pull-to-refresh and load-more re-enter the same pair. loadData builds the
 * request from the stored mobile number, the current type, pageno and pageSize, and its callback
 * appends to packDatas, the list the adapter displays. pageno, bean and packDatas are reset
 * together, and a reply is applied only while the list it was requested for is still current.
 */
package com.quabemex.traffic.traffic.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.adapter.PackBuyAdapter;
import com.quabemex.traffic.traffic.bean.PackageBuy;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.DateTool;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.view.xListView.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 包月购买
 */

public class PackBuyActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener{
	
	protected String TAG=PackBuyActivity.class.getSimpleName();
	
	//返回按钮
	Button backBtn;
	
	private AQuery aq = null;
	
	private XListView appListView;
	
	private PackBuyAdapter adapter;
	
	/**
	 * Zero-based page index, sent as the page parameter and counted up by onLoadMore.
	 */
	private int pageno;//当前页码
	
	/**
	 * Stays 0 until initData sets it to 20.
	 */
	private int pageSize;
	
	/**
	 * initData replaces this list rather than clearing it, and that replacement is how a stale
	 * reply is recognised.
	 */
	private ArrayList<PackageBuy> packDatas = new ArrayList<PackageBuy>();
	
	TextView tabItemLeft;
	TextView tabItemMid;
	TextView tabItemRight;
	
	/**
	 * These three ids are sent as the sid parameter and also tell switchData which tab to
	 * highlight.
	 */
	private static final int HOT_RECOMMEND=9;//热门推荐
	
	private static final int SHI_HUI_BAO_YUE=10;//实惠包月
	
	private static final int GUESS_YOU_LIKE=11;//猜你喜欢
	
	/**
	 * Starts at 0, which matches no tab, so the first switchData(HOT_RECOMMEND) call is not
	 * skipped.
	 */
	private int type;
	
	/**
	 * Holds the code, msg and total of the latest reply; it is null until the first initData.
	 */
	private PackageBuy bean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq=new AQuery(this);
		setContentView(R.layout.traffic_buy);
		// Must be set before switchData runs below, because loadData reads the mobile number from
		// it.
		sp=new MySharedPreferences(this);
		backBtn=(Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		tabItemLeft=(TextView)findViewById(R.id.tabItemLeft);
		tabItemLeft.setText("热门推荐");
		tabItemMid=(TextView)findViewById(R.id.tabItemMid);
		tabItemMid.setText("实惠包月");
		tabItemRight=(TextView)findViewById(R.id.tabItemRight);
		tabItemRight.setText("猜你喜欢");
		
		tabItemLeft.setOnClickListener(this);
		tabItemMid.setOnClickListener(this);
		tabItemRight.setOnClickListener(this);
		
		//获取相关UI控件
		appListView=(XListView) this.findViewById(R.id.appListView);
		appListView.setPullLoadEnable(true);
		adapter=new PackBuyAdapter(this, aq);
		adapter.setData(packDatas);
		appListView.setAdapter(adapter);
		appListView.setXListViewListener(this);
		appListView.setOnItemClickListener(listItemClickListener);
		
		switchData(HOT_RECOMMEND);//初始化显示热门推荐的数据
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.backBtn){
			exit();
		}else if(v.getId()==R.id.tabItemLeft){
			switchData(HOT_RECOMMEND);
		}else if(v.getId()==R.id.tabItemMid){
			switchData(SHI_HUI_BAO_YUE);
		}else if(v.getId()==R.id.tabItemRight){
			switchData(GUESS_YOU_LIKE);
		}
	}
	
	/**
	 * 初始化本页面的数据分页数据
	 */
	private void initData(){
		pageno=0;
		pageSize=20;
		bean=new PackageBuy();
		// A new list is made instead of clearing the old one, so a callback still holding the old
		// list sees the mismatch and drops its reply; the adapter is pointed at the new list in
		// loadData's finally block.
		packDatas=new ArrayList<PackageBuy>();
	}
	
	private void switchData(int cid){
		// Tapping the tab that is already active neither restyles nor reloads.
		if(cid==type){return;}
		this.type=cid;
		// All three tabs are reset to the normal style first, and then only the chosen one gets
		// the focus style.
		tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_normal);
		tabItemLeft.setTextColor(Color.parseColor("#f5316d"));
		tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_normal);
		tabItemMid.setTextColor(Color.parseColor("#f5316d"));
		tabItemRight.setBackgroundResource(R.drawable.bg_category_right_normal);
		tabItemRight.setTextColor(Color.parseColor("#f5316d"));
		if(cid==HOT_RECOMMEND){
			tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_focus);
			tabItemLeft.setTextColor(Color.parseColor("#FFFFFF"));
		}else if(cid==SHI_HUI_BAO_YUE){
			tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_focus);
			tabItemMid.setTextColor(Color.parseColor("#FFFFFF"));
		}else if(cid==GUESS_YOU_LIKE){
			tabItemRight.setBackgroundResource(R.drawable.bg_category_right_focus);
			tabItemRight.setTextColor(Color.parseColor("#FFFFFF"));
		}
		// Without a network the tab and type still change, but the list keeps the previous tab's
		// rows.
		if(!AndroidTools.isNetworkConnected(this)){
			showToast("请先连接网络");
		}else{
			CreateProgressDialog("数据加载中...");
			initData();
			loadData();
		}
	}
	
	/**
	 * 请求包月购买数据
	 */
	private void loadData(){
		StringBuffer sb=new StringBuffer();
		// m, sid, page and pn carry the mobile number, the tab type, pageno and pageSize.
		sb.append("http://traffic.example/gmlist").append("?m=").append(sp.getMobile()).append("&sid=").append(type)
						.append("&page=").append(pageno)
						.append("&pn=").append(pageSize);
		String url=sb.toString();
		// Captures the list this request belongs to, for the staleness check in the callback.
		final ArrayList<PackageBuy> requestDatas=packDatas;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A reply for a list that a refresh or another tab has replaced is dropped.
				if(requestDatas!=packDatas) return;
				boolean loaded=false;
				try{
					if(status.getCode()!=200){
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					if(json==null || json.length()<=0){
						onLoadEnd();
						showToast("暂时没有数据,请稍后重试.");
						return;
					}
					// A missing code defaults to 1, so a reply without one is treated as an error.
					bean.setCode(json.isNull("code")?1:json.getInt("code"));
					bean.setMsg(json.isNull("msg")?"":json.getString("msg"));
					if(bean.getCode()!=0){
						onLoadEnd();
						showToast("加载数据错误.");
						return;
					}
					bean.setTotal(json.isNull("size")?0:json.getInt("size"));//总数
					// Set as soon as the code is 0, even if p is empty, so an empty page still
					// counts as loaded and pageno is not rolled back.
					loaded=true;
					JSONArray jArr=json.isNull("p")?null:json.getJSONArray("p");
					if(jArr==null || jArr.length()<=0){
						return;
					}
					for(int i=0;i<jArr.length();i++){
						JSONObject jo=jArr.getJSONObject(i);
						PackageBuy data=new PackageBuy();
						data.setName(jo.isNull("name")?"":jo.getString("name"));//包月套餐名称
						data.setOrdercount(jo.isNull("ordercount")?0:jo.getInt("ordercount"));//订购数量
						data.setRates(jo.isNull("rates")?"":jo.getString("rates"));//流量数量
						data.setUrl(jo.isNull("url")?"":jo.getString("url"));//购买页面链接
						data.setId(jo.isNull("id")?"":jo.getString("id"));
						data.setHotlevel(jo.isNull("hotlevel")?"":jo.getString("hotlevel"));//流行等级
						packDatas.add(data);
					}
				}catch(Exception e){
					MyLog.e(TAG, e.getMessage());
				}finally{
					closeDialog();
					onLoadEnd();
					// The adapter is given packDatas again because initData may have replaced the
					// list since it was last set.
					adapter.setData(packDatas);
					adapter.notifyDataSetChanged();
					// Scrolls to the top only for page 0; appended pages keep the current scroll
					// position.
					if(packDatas!=null && packDatas.size()>0 && pageno==0)
						appListView.setSelection(0);
					// A page that did not load is asked for again by the next load-more.
					if(!loaded && pageno>0) pageno--;
				}
			}
		});
	}
	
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
		// bean is still null when nothing was requested yet
		if(bean==null || (pageno+1)*pageSize>=bean.getTotal()){
			onLoadEnd();
			showToast("数据已经加载完毕.");
		}else{
			pageno++;
			loadData();
		}
	}
	
	private ProgressDialog pDialog = null;
	private MySharedPreferences sp;
	
	AdapterView.OnItemClickListener listItemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// The click position runs one ahead of the packDatas index, so position 1 opens
			// packDatas.get(0).
			PackageBuy pack=packDatas.get(position-1);
			Intent intent=new Intent(PackBuyActivity.this,PackBuyWapActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("PackBuyDetailUrl", pack.getUrl());
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			//流量行为统计
			AndroidTools.sendStaticsPoint(PackBuyActivity.this, 8004, pack.getId());
		}
		
	};
	
	/**
	 * Dismisses any earlier dialog before replacing the reference, so at most one stays on screen.
	 */
	private void CreateProgressDialog(String msg) { // 创建loading条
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

	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles only the first key-down of Back, and returns true so the default back handling
		// and its transition do not also run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			exit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void exit(){
		finish();
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}
	
}
