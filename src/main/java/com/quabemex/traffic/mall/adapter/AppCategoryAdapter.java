/*
 * Adapts a list of Category objects into grid cells. Each cell shows the category name on one of
 * ten coloured backgrounds, chosen by position. setData must supply the list before the grid first
 * asks for a count, because getCount, getItem and remove use it directly.
 */
package com.quabemex.traffic.mall.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.Category;

import java.util.ArrayList;

public class AppCategoryAdapter extends BaseAdapter {
	private static final String TAG = AppCategoryAdapter.class.getSimpleName();
	private ArrayList<Category> list;
	private LayoutInflater inflater;
	private Activity act;
	/**
	 * Indexed by position % 10, so colours repeat every ten cells; for example position 13 gets
	 * index 3, the orange background.
	 */
	private static int[] categoryBackgrounds = {
		R.drawable.bg_category_blue,
		R.drawable.bg_category_cyan,
		R.drawable.bg_category_green,
		R.drawable.bg_category_orange,
		R.drawable.bg_category_peach,
		R.drawable.bg_category_peach_melon,
		R.drawable.bg_category_purple,
		R.drawable.bg_category_red,
		R.drawable.bg_category_sky,
		R.drawable.bg_category_yellow
	};
	
	public AppCategoryAdapter(Activity context) {
		act = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list itself, so a later remove changes that same list.
	 */
	public void setData(ArrayList<Category> datas) {
		list = datas;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Category getItem(int position) {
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
		// A new view is inflated on every call and convertView is ignored, so cells are never
		// recycled.
		View view = inflater.inflate(R.layout.mall_gridview_item, null);
		TextView catName = (TextView) view.findViewById(R.id.catName);
		Category category = getItem(position);
		// Four spaces are put before the name to pad it inside its background.
		catName.setText("    " + category.getCname());
		int mod = position%10;
		catName.setBackgroundResource(categoryBackgrounds[mod]);
		return view;
	}
}
