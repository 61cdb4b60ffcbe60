/*
 * Shows traffic packages for sale as rows with name, user count, monthly price, a hot marker and a
 * button that opens the package's detail page. One click listener serves every row. Each button
 * carries its PackageBuy in its tag, and the listener reads the URL from it and starts
 * PackBuyWapActivity. Rows are recycled through a ViewHolder stored in each view's tag.
 */
package com.quabemex.traffic.traffic.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.action.PackBuyWapActivity;
import com.quabemex.traffic.traffic.bean.PackageBuy;

import java.util.ArrayList;

public class PackBuyAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<PackageBuy> packDatas;

	public PackBuyAdapter(Context ctx, AQuery aq) {
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}
	
	public void setData(ArrayList<PackageBuy> p){
		this.packDatas = p;
	}

	@Override
	public int getCount() {
		// Before setData is called, the count is 0, so the list view never asks for rows.
		return packDatas != null ? packDatas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return packDatas != null ? packDatas.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PackageBuy bean = packDatas.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pack_buy_listview_item, null);
			holder = new ViewHolder();
			holder.hotPic = (ImageView) convertView.findViewById(R.id.hotPic);
			holder.packName = (TextView) convertView.findViewById(R.id.packName);
			holder.orderCounts = (TextView) convertView.findViewById(R.id.orderCounts);
			holder.rate = (TextView) convertView.findViewById(R.id.rate);
			holder.watchBtn = (Button) convertView.findViewById(R.id.watchBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.packName.setText(bean.getName());
		holder.orderCounts.setText("有"+bean.getOrdercount()+"人使用");
		holder.rate.setText("价格：  "+bean.getRates()+"/月");
		// The bean is tagged again on every bind because a recycled button may still hold the
		// previous row's package.
		holder.watchBtn.setTag(bean);
		holder.watchBtn.setOnClickListener(clickListener);
		// Both branches set visibility so that a recycled row does not keep the hot marker from
		// the item it showed before. Only a hot level of "1" shows it.
		if (bean.getHotlevel().equals("1")) {
			holder.hotPic.setVisibility(View.VISIBLE);
		} else {
			holder.hotPic.setVisibility(View.GONE);
		}		
		return convertView;
	}

	private static class ViewHolder {
		public TextView packName;
		public TextView orderCounts;
		public TextView rate;
		public ImageView hotPic;
		public Button watchBtn;
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			PackageBuy pack = (PackageBuy)v.getTag();
			Intent intent = new Intent(ctx,PackBuyWapActivity.class);
			Bundle bundle = new Bundle();
			// The package URL goes into the extras under "PackBuyDetailUrl". It is the only data
			// the detail screen receives from this row.
			bundle.putString("PackBuyDetailUrl", pack.getUrl());
			intent.putExtras(bundle);
			ctx.startActivity(intent);
		}
	};

}
