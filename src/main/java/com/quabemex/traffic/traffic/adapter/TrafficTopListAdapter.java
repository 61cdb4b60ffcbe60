/*
 * Lists apps with their icon, name and total network traffic, which is the received plus sent
 * bytes of each AppTraffic, shown in readable size units. The screen width is read once in the
 * constructor and gives the name column half of it. setData supplies the list by reference, and
 * remove deletes from that same list.
 */
package com.quabemex.traffic.traffic.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.bean.AppTraffic;

import java.util.ArrayList;

public class TrafficTopListAdapter extends BaseAdapter {

	private static final String TAG = TrafficTopListAdapter.class.getSimpleName();

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<AppTraffic> list;
	private int display_width;

	public TrafficTopListAdapter(Context context) {
		super();
		this.ctx = context;
		this.inflater = LayoutInflater.from(context);
		WindowManager wm = (WindowManager)ctx
                .getSystemService(Context.WINDOW_SERVICE);
		// Width in pixels of the default display, fixed at construction.
		display_width = wm.getDefaultDisplay().getWidth();
	}
	
	public void setData(ArrayList<AppTraffic> datas){
		this.list = datas;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AppTraffic getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the entry from the shared list. The list view shows the change only after the
	 * adapter is notified of it.
	 */
	public void remove(int position) {
		list.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.traffic_top_listview_item, null);
			holder = new ViewHolder();
			holder.appPic = (ImageView) convertView.findViewById(R.id.appPic);
			holder.appName = (TextView) convertView.findViewById(R.id.appName);
			holder.appMobile = (TextView) convertView.findViewById(R.id.appMobile);
			ViewGroup.LayoutParams lp = holder.appName.getLayoutParams();
			// Only newly inflated rows set this, and recycled rows keep it. On a display 1080
			// pixels wide, the name column becomes 540 pixels.
			lp.width = (int) (display_width*0.5);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppTraffic o = getItem(position);
		holder.appPic.setImageDrawable(o.getAppIcon());
		holder.appName.setText(o.getAppName());
		// Received and sent bytes are added before formatting, so the row shows one combined
		// figure.
		holder.appMobile.setText(Formatter.formatFileSize(ctx, o.getUidRxBytes()+o.getUidTxBytes())+"");
		return convertView;
	}

	private static class ViewHolder {
		public ImageView appPic;
		public TextView appName;
		public TextView appMobile;
	}
}
