package com.views.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bean.SubUserBean;
import com.prilalix.prilalix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * My shares: one row per map key (a device in "shared to friends", a friend in "friends share to
 * me"), listing its entries below it through MyShareSubAdapter. Built on a worker thread, so the
 * constructor touches no views.
 */
public class MyShareAdapter extends BaseAdapter {
	private Context context;
	private HashMap<String, ArrayList<SubUserBean>> _map;
	private List<String> _keys = new ArrayList<String>();

	public MyShareAdapter(Context context, HashMap<String, ArrayList<SubUserBean>> map) {
		this.context = context;
		this._map = map;
		_keys.addAll(map.keySet());
	}

	public int getCount() {
		return _keys.size();
	}

	public Object getItem(int position) {
		return _map.get(_keys.get(position));
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_share_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_share_group);
			holder.subList = (LinearLayout) convertView.findViewById(R.id.ll_share_sub);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String key = _keys.get(position);
		holder.title.setText(key);
		// The inner rows are laid out in full inside the outer row, so no nested scrolling.
		holder.subList.removeAllViews();
		MyShareSubAdapter subAdapter = new MyShareSubAdapter(context, _map.get(key));
		for (int i = 0; i < subAdapter.getCount(); i++) {
			holder.subList.addView(subAdapter.getView(i, null, holder.subList));
		}
		return convertView;
	}

	class ViewHolder {
		TextView title;
		LinearLayout subList;
	}
}
