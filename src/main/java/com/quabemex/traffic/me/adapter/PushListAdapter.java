/*
 * Feeds a ListView with push message rows, each showing a PushBean's title, description and time.
 * The caller supplies the list through setData before the list view queries it. getCount, getItem
 * and getView all read that same list, and remove edits it in place. Row widgets are cached in a
 * ViewHolder stored as the row's tag, so recycled rows skip the lookups.
 */
package com.quabemex.traffic.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quabemex.traffic.R;
import com.quabemex.traffic.me.bean.PushBean;

import java.util.ArrayList;

/**
 * 推送列表适配器
 */
public class PushListAdapter extends BaseAdapter {
	private static final String TAG = PushListAdapter.class.getSimpleName();
	private ArrayList<PushBean> list;
	private Context ctx = null;
	private LayoutInflater inflater;
	private static class ViewHolder {
        public TextView pushTitle;
        public TextView pushDesc;
        public TextView pushTime;
    }
    
    public PushListAdapter(Context context) {
        ctx = context;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Keeps the caller's list itself rather than a copy; it must be set before getCount is first
     * called.
     */
    public void setData(ArrayList<PushBean> datas) {
    	this.list = datas;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PushBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across removals.
        return position;
    }

    /**
     * Removes from the shared list directly; callers call notifyDataSetChanged afterwards for the
     * row to disappear.
     */
    public void remove(int position) {
    	list.remove(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_push_item, null);
            holder = new ViewHolder();
            /* 取出推送列表项中的各组件 */
            holder.pushTitle = (TextView) convertView.findViewById(R.id.pushTitle);
            holder.pushDesc = (TextView) convertView.findViewById(R.id.pushDesc);
            holder.pushTime = (TextView) convertView.findViewById(R.id.pushTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PushBean o = getItem(position);
        holder.pushTitle.setText(o.getTitle());
        holder.pushDesc.setText(o.getDesc());
        holder.pushTime.setText(o.getPtime());
        return convertView;
    }
}
