/*
 * Adapter for the subject list: each row shows a title, a brief and a banner image loaded through
 * AQuery, and row views are reused through a ViewHolder. setData must run before the list asks for
 * a count, since getCount reads list directly.
 */
package com.quabemex.traffic.mall.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.Subject;

import java.util.ArrayList;

/**
 * 专题一览列表适配器
 *
 */
public class SubjectListAdapter extends BaseAdapter {

	private static final String TAG = SubjectListAdapter.class.getSimpleName();

	private LayoutInflater inflater;
	private Activity act;
	private AQuery aq;
	private ArrayList<Subject> list;
	private int displayW = 0;
	private int imageW = 0;
	private int imageH = 0;

	public SubjectListAdapter(Activity context, AQuery imageQuery, int w) {
		this.act = context;
		this.inflater = LayoutInflater.from(context);
		this.aq = imageQuery;
		displayW = w;
		imageW = displayW;
		// The banner keeps a 3:7 height-to-width ratio; for example, a w of 700 gives a height of
		// 300.
		imageH = imageW * 3 / 7;

	}

	public void setData(ArrayList<Subject> datas) {
		this.list = datas;
	}

	public int getCount() {
		return list.size();
	}

	public Subject getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void remove(int position) {
		list.remove(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.mall_subject_listview,
					null);

			holder = new ViewHolder();
			holder.subjectName = (TextView) convertView
					.findViewById(R.id.subjectName);
			holder.subjectBrief = (TextView) convertView
					.findViewById(R.id.subjectBrief);
			holder.subjectPic = (ImageView) convertView
					.findViewById(R.id.subjectPic);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Subject o = getItem(position);

		holder.subjectName.setText(o.getTitle());
		holder.subjectBrief.setText(o.getBrief());

		// An empty brief collapses its TextView, so the row leaves no space for it.
		if (o.getBrief().equals("")) {
			holder.subjectBrief.setVisibility(View.GONE);
		} else {
			holder.subjectBrief.setVisibility(View.VISIBLE);
		}

		// The size is set on the existing layout params before the image loads, so every reused
		// row gets the same banner box.
		ViewGroup.LayoutParams lp = holder.subjectPic.getLayoutParams();
		lp.height = imageH;
		lp.width = imageW;

		// Memory and file caching are both on, and ic_launcher is the fallback. The ratio argument
		// matches the 3/7 used for imageH.
		aq.id(holder.subjectPic).image(o.getImg(), true, true, 0,
				R.drawable.ic_launcher, null, AQuery.FADE_IN_NETWORK,
				0.42857143f);

		return convertView;
	}

	/**
	 * Holds the row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private static class ViewHolder {
		public TextView subjectName;
		public TextView subjectBrief;
		public ImageView subjectPic;
	}

}
