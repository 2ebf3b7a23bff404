package com.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one day: picture, device name, time and a play mark for events with a clip.
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
public class MsgAdapter extends BaseAdapter {

	public List<Message> _data = new ArrayList<Message>();
	private Context context;
	// 1 while the tab is hidden, 0 while a page loads.
	public int _flag = 0;
	// Lets one event open at a time; cleared when a detail or clip opens, set again when it closes or fails.
	public static boolean _isOpenAlarm = true;

	public MsgAdapter(Context context, ListView lv) {
		this.context = context;
	}

	// Does not notify; the list is set on the view afterwards.
	public void addItem(List<Message> data) {
		if (data != null) {
			_data.addAll(data);
		}
	}

	public int updateList(List<Message> data) {
		_data.clear();
		_data.addAll(data);
		notifyDataSetChanged();
		return _data.size();
	}

	/**
	 * The events handed to the detail screen: the tapped one first, then the later rows of the day.
	 */
	public List<Message> getItemData(int position) {
		return new ArrayList<Message>(_data.subList(position, _data.size()));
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
			contentView = LayoutInflater.from(context).inflate(R.layout.msg_list_item, null);
			holder.iv = (ImageView) contentView.findViewById(R.id.msg_img);
			holder.title = (TextView) contentView.findViewById(R.id.from_where);
			holder.time = (TextView) contentView.findViewById(R.id.tv_time);
			holder.play_image = (ImageView) contentView.findViewById(R.id.img_play);
			contentView.setTag(holder);
		} else {
			holder = (VideoHolder) contentView.getTag();
		}
		Message msg = _data.get(position);
		holder.title.setText(msg.devicename);
		// The day is the row's header, so only the time of evt_time ("yyyy-MM-dd HH:mm:ss.0") is shown.
		String time = msg.evt_time.contains(" ") ? msg.evt_time.split(" ")[1] : msg.evt_time;
		if (time.indexOf('.') > 0) {
			time = time.substring(0, time.indexOf('.'));
		}
		holder.time.setText(time);
		holder.play_image.setVisibility(msg.evt_video == null || msg.evt_video.equals("") ? View.GONE : View.VISIBLE);
		Glide.with(context).load(msg.evt_picture).into(holder.iv);
		return contentView;
	}

	public class VideoHolder {
		ImageView iv;
		TextView title;
		TextView time;
		ImageView play_image;
	}
}
