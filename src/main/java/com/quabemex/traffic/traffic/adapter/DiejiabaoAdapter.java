/*
 * Binds a list of TrafficPackage entries to rows showing the package name, used and remaining
 * megabytes, and a progress bar with the percentage used. setData must be called before the list
 * asks for its count, because getCount reads the stored list directly. Rows are recycled through a
 * ViewHolder kept in each view's tag.
 */
package com.quabemex.traffic.traffic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.bean.TrafficPackage;
import com.quabemex.traffic.util.Tools;

import java.util.List;

public class DiejiabaoAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater inflater;
	private List<TrafficPackage> ps;

	public DiejiabaoAdapter(Context ctx) {
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}
	
	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void setData(List<TrafficPackage> ps){
		this.ps = ps;
	}

	@Override
	public int getCount() {
		return ps.size();
	}

	@Override
	public Object getItem(int position) {
		return ps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its child views are looked up once. Recycled rows reuse the
		// holder from their tag and skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.traffic_detail_listview_item, null);
			holder = new ViewHolder();
			holder.trafficName = (TextView) convertView.findViewById(R.id.trafficName);
			holder.trafficUse = (TextView) convertView.findViewById(R.id.trafficUse);
			holder.trafficSurplus = (TextView) convertView.findViewById(R.id.trafficSurplus);
			holder.useProgress = (ProgressBar) convertView.findViewById(R.id.useProgress);
			holder.progressText = (TextView) convertView.findViewById(R.id.progressText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TrafficPackage o = (TrafficPackage) getItem(position);
		holder.trafficName.setText(o.getName());
		holder.trafficUse.setText("已用"+o.getUsed()+"MB  |");
		holder.trafficSurplus.setText("  剩余"+o.getRemain()+"MB");
		// The total is narrowed to int for the bar's maximum, and progress uses the same scale, so
		// the bar fills in proportion to used over total.
		holder.useProgress.setMax((int) o.getTotal());
		holder.useProgress.setProgress((int)o.getUsed());
		String percent = "0";
		// The guard avoids dividing by a zero total, so a package with total 0 shows "0%".
		if(o.getTotal() > 0 ){
			percent = Tools.doubleFormatString(o.getUsed()/o.getTotal()*100);
		}
		holder.progressText.setText(percent+"%");
		return convertView;
	}

	private static class ViewHolder {
		public TextView trafficName;
		public TextView trafficUse;
		public TextView trafficSurplus;
		public ProgressBar useProgress;
		public TextView progressText;
	}

}
