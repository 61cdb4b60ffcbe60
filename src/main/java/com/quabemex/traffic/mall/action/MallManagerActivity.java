/*
 * Hosts three child activities (download tasks, updatable and installed) in one container and
 * switches among them from a three-tab strip. switchActivity highlights the chosen tab, starts the
 * matching child through the LocalActivityManager and puts that child's window view into the
 * container. currIndex records which tab is shown, so tapping the same tab again does not restart
 * its child.
 */
package com.quabemex.traffic.mall.action;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabemex.traffic.R;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;

/** 应用管理 */
public class MallManagerActivity extends ActivityGroup {
	private static final String TAG = MallManagerActivity.class.getSimpleName();
	
	LinearLayout mallManagerContainer;
	TextView tabItemLeft,tabItemMid,tabItemRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_manager);
		mallManagerContainer = (LinearLayout)findViewById(R.id.mallManagerContainer);
		tabItemLeft = (TextView) findViewById(R.id.tabItemLeft);
		tabItemLeft.setText("下载任务");
		tabItemMid = (TextView) findViewById(R.id.tabItemMid);
		tabItemMid.setText("可更新");
		tabItemRight = (TextView) findViewById(R.id.tabItemRight);
		tabItemRight.setText("已经安装");
		
		tabItemLeft.setOnClickListener(listener);
		tabItemMid.setOnClickListener(listener);
		tabItemRight.setOnClickListener(listener);
		
		switchActivity(0);
	}
	
	/**
	 * Starts at -1 so that the first switchActivity(0) from onCreate passes the check.
	 */
	int currIndex = -1;
	/**
	 * Each index maps to one child class and to a fixed id, such as "0subactivity", under which
	 * the LocalActivityManager keeps that child.
	 */
	protected void switchActivity(int idx) {
		if(idx!=currIndex){
			Intent itt = null;
			tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_normal);
			tabItemLeft.setTextColor(Color.parseColor("#f5316d"));
			tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_normal);
			tabItemMid.setTextColor(Color.parseColor("#f5316d"));
			tabItemRight.setBackgroundResource(R.drawable.bg_category_right_normal);
			tabItemRight.setTextColor(Color.parseColor("#f5316d"));
			if (idx==0) {
				currIndex = idx;
				itt = new Intent(this, MallManagerDownloadActivity.class);
				tabItemLeft.setBackgroundResource(R.drawable.bg_category_left_focus);
				tabItemLeft.setTextColor(Color.parseColor("#FFFFFF"));
			}else if(idx==1){
				currIndex = idx;
				itt = new Intent(this, MallManagerRenewActivity.class);
				tabItemMid.setBackgroundResource(R.drawable.bg_category_mid_focus);
				tabItemMid.setTextColor(Color.parseColor("#FFFFFF"));
			}else if(idx==2){
				currIndex = idx;
				itt = new Intent(this, MallManagerHistoryActivity.class);
				tabItemRight.setBackgroundResource(R.drawable.bg_category_right_focus);
				tabItemRight.setTextColor(Color.parseColor("#FFFFFF"));
			}
			
			// The container is cleared first, so it only ever holds one child's view.
			mallManagerContainer.removeAllViews();
			Window subActivity = getLocalActivityManager().startActivity(idx+"subactivity", itt);
			mallManagerContainer.addView(subActivity.getDecorView());
		}
	}
    
    /**
     * Unlike switchActivity's guard, the statistics point is sent on every tap, including a tap on
     * the tab already shown.
     */
    View.OnClickListener listener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	if(v.getId()==R.id.tabItemLeft){//下载任务
        		switchActivity(0);
        		AndroidTools.sendStaticsPoint(MallManagerActivity.this, 8024, null);
        	}else if(v.getId()==R.id.tabItemMid){//可更新
        		switchActivity(1);
        		AndroidTools.sendStaticsPoint(MallManagerActivity.this, 8028, null);
        	}else if(v.getId()==R.id.tabItemRight){//已经安装
        		switchActivity(2);
        		AndroidTools.sendStaticsPoint(MallManagerActivity.this, 8031, null);
        	}
        }
    };
    
    private void showToast(String msg){
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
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
    }
}
