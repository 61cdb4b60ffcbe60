/*
 * Supplies a ListView with rows for push detail entries, each a PushDetailBean shown as a picture,
 * name, description, an attribute line and an action button. The caller builds it with a shared
 * AQuery for image loading, hands it a list through setData and may delete entries with remove.
 * getCount, getItem and getView all read that same list by position. Rows are recycled through a
 * ViewHolder kept in the view's tag, and the item's type string, "1" to "6", picks which widgets
 * show and what the button says.
 */
package com.quabemex.traffic.me.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quabemex.traffic.R;
import com.quabemex.traffic.me.bean.PushDetailBean;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.Tools;

import java.util.ArrayList;

/**
 * 推送事件适配器
 */
public class PushDetailListAdapter extends BaseAdapter {
	private static final String TAG = PushDetailListAdapter.class.getSimpleName();
	private ArrayList<PushDetailBean> list;
	private Context ctx = null;
	private LayoutInflater inflater;
	/**
	 * Shared AQuery from the caller; getView binds it to each row's image view before loading a
	 * remote icon.
	 */
	private AQuery aq;
	/**
	 * Caches one row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		public ImageView pushPic;
        public TextView pushName;
        public TextView pushDesc;
        public TextView pushAttr;
        public TextView downBtn;
    }

    
    /**
     * The context is kept for file-size formatting and for building the inflater, and one AQuery
     * instance serves every row.
     */
    public PushDetailListAdapter(Context context,AQuery imageAQ) {
        ctx = context;
        inflater = LayoutInflater.from(context);
        this.aq = imageAQ;
    }
    
    
    
    /**
     * Stores the caller's list by reference without copying it; it must be set before the ListView
     * asks for getCount, which reads it directly, and the adapter does not notify the view on its
     * own.
     */
    public void setData(ArrayList<PushDetailBean> datas) {
    	this.list = datas;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PushDetailBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when entries are removed.
        return position;
    }

    /**
     * Deletes from the shared backing list, so later indices move down by one; the list view only
     * shows the change after notifyDataSetChanged.
     */
    public void remove(int position) {
    	list.remove(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is built once and stored as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_push_detail_item, null);
            holder = new ViewHolder();
            /* 取出推送列表项中的各组件 */
            holder.pushPic = (ImageView) convertView.findViewById(R.id.pushPic);
            holder.pushName = (TextView) convertView.findViewById(R.id.pushName);
            holder.pushDesc = (TextView) convertView.findViewById(R.id.pushDesc);
            holder.pushAttr = (TextView) convertView.findViewById(R.id.pushAttr);
            holder.downBtn = (TextView) convertView.findViewById(R.id.downBtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PushDetailBean o = getItem(position);
        holder.pushName.setText(o.getName());
        holder.pushDesc.setText(o.getDesc());
        // Each branch sets visibility, text and background for the widgets it uses, because a
        // recycled row still carries the previous item's state.
        if(o.getType().equals("1")){//应用推广
        	// Strips every backslash from the icon address, so an escaped value such as a\/b.png
        	// becomes a/b.png.
        	String icon = o.getIcon().replaceAll("\\\\", "");
        	MyLog.e(TAG, "icon=" + icon);
        	holder.pushPic.setVisibility(View.VISIBLE);
        	// Loads the icon with memory and file caching, no target width, the launcher icon as
        	// fallback, a fade-in for network loads and an aspect ratio of 1.0.
        	aq.id(holder.pushPic).image(icon,true,true,0,R.drawable.ic_launcher,null, AQuery.FADE_IN_NETWORK,1.0f);
        	holder.pushAttr.setVisibility(View.VISIBLE);
        	// The app size is treated as kilobytes and scaled to bytes before formatting, so
        	// "2048" becomes 2,097,152 bytes and shows as roughly 2 MB.
        	holder.pushAttr.setText(Formatter.formatFileSize(ctx,(Tools.convertStringToLong(o.getAppSize())*1024)));
        	holder.downBtn.setText("下载");
        	holder.downBtn.setBackgroundResource(R.drawable.btn_common_blue);
        }else if(o.getType().equals("2")){//流量包推广
        	holder.pushPic.setVisibility(View.VISIBLE);
        	// Clears any foreground image that AQuery set on this recycled row so that the
        	// background drawable set next is visible.
        	holder.pushPic.setImageDrawable(null);
        	holder.pushPic.setBackgroundResource(R.drawable.icon_traffic);
        	holder.pushAttr.setVisibility(View.VISIBLE);
        	holder.pushAttr.setText(o.getNet());
        	holder.downBtn.setText("购买");
        	holder.downBtn.setBackgroundResource(R.drawable.btn_common_red);
        }else if(o.getType().equals("3")){//活动推广
        	holder.pushPic.setVisibility(View.GONE);
        	holder.pushAttr.setVisibility(View.GONE);
        	holder.pushAttr.setText("");
        	holder.downBtn.setText("参与");
        	holder.downBtn.setBackgroundResource(R.drawable.btn_common_blue);
        }else if(o.getType().equals("4")){//专题推广
        	holder.pushPic.setVisibility(View.VISIBLE);
        	holder.pushPic.setImageDrawable(null);
        	holder.pushPic.setBackgroundResource(R.drawable.icon_subject);
        	holder.pushAttr.setVisibility(View.GONE);
        	holder.pushAttr.setText("");
        	holder.downBtn.setText("进入");
        	holder.downBtn.setBackgroundResource(R.drawable.btn_common_blue);
        }else if(o.getType().equals("5")){//网页推广
        	holder.pushPic.setVisibility(View.GONE);
        	holder.pushAttr.setVisibility(View.GONE);
        	holder.pushAttr.setText("");
        	holder.downBtn.setText("浏览");
        	holder.downBtn.setBackgroundResource(R.drawable.btn_common_orange);
        }else if(o.getType().equals("6")){//客户端版本更新
        	// Version-update entries reuse the app-promotion layout, with a remote icon and a size
        	// line, and differ only in the button label and colour.
        	String icon = o.getIcon().replaceAll("\\\\", "");
        	MyLog.e(TAG, "icon=" + icon);
        	holder.pushPic.setVisibility(View.VISIBLE);
        	aq.id(holder.pushPic).image(icon,true,true,0,R.drawable.ic_launcher,null, AQuery.FADE_IN_NETWORK,1.0f);
        	holder.pushAttr.setVisibility(View.VISIBLE);
        	holder.pushAttr.setText(Formatter.formatFileSize(ctx,(Tools.convertStringToLong(o.getAppSize())*1024)));
        	holder.downBtn.setText("更新");
        	holder.downBtn.setBackgroundResource(R.drawable.btn_common_orange);
        }
        return convertView;
    }
}
