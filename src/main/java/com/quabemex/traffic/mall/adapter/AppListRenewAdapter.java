/*
 * Binds AppInfo entries to list rows showing logo, name, description, a struck-through size and a
 * download button. Rows are recycled through a ViewHolder kept in the row tag, and the logo is
 * loaded through the supplied AQuery. The button is handled by MySownLoadButtonHandle with the
 * label "更新" and no app table. The list must be set with setData before the list view first calls
 * getCount.
 */
package com.quabemex.traffic.mall.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.view.self.MyDownloadBtnView;

import java.util.ArrayList;

public class AppListRenewAdapter extends BaseAdapter {
	private static final String TAG = AppListRenewAdapter.class.getSimpleName();
	private ArrayList<AppInfo> list;
	private LayoutInflater inflater;
	private Activity act;
	private AQuery aq;
	
	public AppListRenewAdapter(Activity context, AQuery imageQuery) {
		act = context;
		inflater = LayoutInflater.from(context);
		aq = imageQuery;
	}

	public void setData(ArrayList<AppInfo> datas) {
		list = datas;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AppInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void remove(int position) {
		list.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches child lookups only for a new row; a reused row's holder comes from
		// its tag, and every view is rebound below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mall_listview_item, null);
			holder = new ViewHolder();
			holder.appPic = (ImageView) convertView.findViewById(R.id.appPic);
			holder.appName = (TextView) convertView.findViewById(R.id.appName);
			holder.appAd = (TextView) convertView.findViewById(R.id.appAd);
			holder.appSize = (TextView) convertView.findViewById(R.id.appSize);
			holder.downBtn = (MyDownloadBtnView) convertView.findViewById(R.id.downBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppInfo app = getItem(position);
		holder.appName.setText(app.getPname());
		holder.appAd.setText(app.getPdic());
		// The app size is given in kilobytes and converted to bytes as a long, so 100 becomes
		// 102400 bytes, displayed as about 100 KB.
		holder.appSize.setText(Formatter.formatFileSize(act, app.getAppsize()*1024L));
		// The flags are replaced outright, leaving strike-through and anti-aliasing on the size
		// text.
		holder.appSize.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		
		// Uses memory and file caching, the ic_launcher fallback, a network fade-in and a 1:1
		// ratio.
		aq.id(holder.appPic).image(app.getLogo(), true, true, 0, R.drawable.ic_launcher, null, AQuery.FADE_IN_NETWORK, 1.0F);
		
		// The content id tag links the button to this row's app.
		holder.downBtn.setTag(app.getContentid());
		
		// Unlike the other list adapters, this one passes null for the app table and uses the
		// label "更新".
		MySownLoadButtonHandle handle = MySownLoadButtonHandle.getInstance(act, null, "更新");
		handle.loadButton(app, holder.downBtn);
		return convertView;
	}

	private static class ViewHolder {
		public ImageView appPic;
		public TextView appName;
		public TextView appAd;
		public TextView appSize;
		public MyDownloadBtnView downBtn;
		
	}
}
