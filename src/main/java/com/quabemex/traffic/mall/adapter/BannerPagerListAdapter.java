/*
 * Supplies ViewPager pages, each a full-size ImageView showing one AppInfo's ad image. The page
 * view itself is the key object, so isViewFromObject compares identity and destroyItem removes
 * that same view. Tapping a page opens MallAppDetailActivity with the whole bean when its ad type
 * is "0", and always sends statistics point 8016. setData must supply the list before the pager
 * asks for a count.
 */
package com.quabemex.traffic.mall.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.quabemex.traffic.mall.action.MallAppDetailActivity;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.util.AndroidTools;

import java.util.ArrayList;

public class BannerPagerListAdapter extends PagerAdapter {

	ArrayList<AppInfo> list;
	LayoutInflater mInflater;
	Context ctx;
	AQuery aq;

	public BannerPagerListAdapter(Context context, AQuery imageQuery) {
		ctx = context;
		mInflater = LayoutInflater.from(context);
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
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		((ViewPager) container).removeView(v);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Each page gets a new ImageView; pages are never reused.
		ImageView imageView = new ImageView(ctx);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
		// Captured as final so the click listener refers to the app this page was built for.
		final AppInfo bean = list.get(position);
        // A 0.33333334 ratio makes the image one third as tall as it is wide.
        aq.id(imageView).image(list.get(position).getAdimage(), true, true, 0, AQuery.INVISIBLE, null, AQuery.FADE_IN_NETWORK, 0.33333334F);
        imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// only ad type "0" opens the app detail page
				if (bean.getAdtype().equals("0")) {
					Bundle bd = new Bundle();
					// The whole AppInfo is serialized under the key "bean" for the detail screen.
					bd.putSerializable("bean", bean);
					Intent itt = new Intent(ctx, MallAppDetailActivity.class);
					itt.putExtras(bd);
					ctx.startActivity(itt);
				}

				// Sent on every tap, whether or not the detail page opened.
				AndroidTools.sendStaticsPoint(ctx, 8016, null);
			}
		});
		((ViewPager) container).addView(imageView, 0);
		return imageView;
	}

}
