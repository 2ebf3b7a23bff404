/*
 * Feeds a ListView with one row per Device from the public _data list. addItem only appends to
 * that list and does not notify the view. getView inflates each row once and keeps its four child
 * views in a VideoHolder tag, so recycled rows skip findViewById. Every field is set again on each
 * call, because a recycled row still shows the previous device. The share label starts
 * Share_SetActivity with the signed-in user id and that row's device.
 */
package com.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.Device;
import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;
import com.views.share.Share_SetActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the device list: picture, name, online state and, for the user's own cameras, a share entry.
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
public class DevAdapter extends BaseAdapter {

	// Public, so callers may read or change rows directly; getCount and getView index straight
	// into it, so adapter positions are list positions.
	public List<Device> _data = new ArrayList<Device>();
	private Context context;

	public DevAdapter(Context context) {
		this.context = context;
	}

	public void addItem(List<Device> data) {
		_data.addAll(data);
	}

	public int getCount() {
		return _data.size();
	}

	public Object getItem(int position) {
		return _data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View contentView, ViewGroup parent) {
		VideoHolder holder;
		if (contentView == null) {
			holder = new VideoHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.dev_list_item, null);
			holder.img = (ImageView) contentView.findViewById(R.id.device_img);
			holder.name = (TextView) contentView.findViewById(R.id.device_txt);
			holder.state = (TextView) contentView.findViewById(R.id.dev_state);
			holder.share = (TextView) contentView.findViewById(R.id.device_share);
			contentView.setTag(holder);
		} else {
			holder = (VideoHolder) contentView.getTag();
		}
		final Device dev = _data.get(position);
		// The sub-user name is joined to the device name with no separator; it starts as an empty
		// string in Device, so a device without one shows only devname.
		holder.name.setText(dev.devname + dev.getSubUserName());
		// Types 100/101 are collected lives and recordings, which have no online state.
		if (dev.type == 100) {
			holder.state.setText(R.string.events_dev_live);
		} else if (dev.type == 101) {
			holder.state.setText(R.string.events_dev_record);
		} else {
			holder.state.setText(dev.online == 1 ? R.string.events_dev_online : R.string.events_dev_offline);
		}
		// The colour follows online alone, even for types 100 and 101 whose text is not an online
		// state, so an offline collected live is shown grey.
		holder.state.setTextColor(dev.online == 1 ? Color.parseColor("#2DB84B") : Color.parseColor("#999999"));
		Glide.with(context).load(dev.logo).into(holder.img);
		// Only the owner of a camera may share it.
		holder.share.setVisibility(dev.type == 1 && dev.isowner == 1 ? View.VISIBLE : View.GONE);
		// A fresh listener is set on every bind so that a click uses this row's dev, not the
		// device a recycled view showed before.
		holder.share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Share_SetActivity.class);
				intent.putExtra("userId", com.utils.Constants.userid);
				intent.putExtra("deviceId", dev.sid);
				// The label is visible only when isowner is 1, so a click on it normally sends
				// true here.
				intent.putExtra("isShare", dev.isowner == 1);
				intent.putExtra("type", dev.type);
				context.startActivity(intent);
			}
		});
		return contentView;
	}

	public class VideoHolder {
		ImageView img;
		TextView name;
		TextView state;
		TextView share;
	}
}
