/*
 * A list adapter for sub-user accounts: each row, built as a CommItemLayout from a title view and
 * a delete view, shows a user name, and tapping the delete part asks for confirmation through
 * APP.ShowConfirmDialog. Only the confirming button acts, calling
 * Share_FriendActivity.instances.deleteUserSon with that user's sid, so that activity instance
 * must exist while rows are shown. updateList replaces the data and notifies the view; clear and
 * addItem change the list without a redraw.
 */
package com.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.basic.APP;
import com.bean.SubUserBean;
import com.prilalix.prilalix.R;
import com.views.share.CommItemLayout;
import com.views.share.Share_FriendActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class SubUserAdapter extends BaseAdapter {

	public List<SubUserBean> _data = new ArrayList<>();
	private Context context;
	public int _flag = 0;
	public static boolean _isOpenAlarm = true;

	public SubUserAdapter(Context context) {
		this.context = context;
	}

	public void setAlarmListToShow() {
		notifyDataSetInvalidated();
	}

	public void clear() {
		_data.clear();
	}

	public void addItem(List<SubUserBean> data) {
		_data.addAll(data);
	}

	public int updateList(List<SubUserBean> data) {
		_data.clear();
		_data.addAll(data);
		notifyDataSetChanged();
		return _data.size();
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

	public View getView(final int position, View contentView, ViewGroup parent) {
		VideoHolder holder ;
		if (contentView == null) {
			holder = new VideoHolder();
			// Both layouts are inflated without a parent and combined into one CommItemLayout; the
			// holder keeps the title view and the delete container.
			View view01 = LayoutInflater.from(context).inflate(R.layout.share_to_friend_item, null);
			View view02 = LayoutInflater.from(context).inflate(R.layout.share_to_friend_item_del, null);
			holder.title = (TextView) view01.findViewById(R.id.share_friend_title);
			holder.delLayout = (LinearLayout) view02.findViewById(R.id.sub_holder);
			contentView = new CommItemLayout(view01,view02,null,null);
			contentView.setTag(holder);
		}else {
			holder = (VideoHolder) contentView.getTag();
		}
		final SubUserBean subUserBean =  _data.get(position);
		holder.title.setText(subUserBean.getUsername());
		holder.title.setTag(position);
		// Set again on every bind, so the dialog always deletes the user shown in this row now.
		holder.delLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				   APP.ShowConfirmDialog(context
						   .getString(R.string.tip_title), context
						   .getString(R.string.delete_ask),new DialogInterface.OnClickListener() {
							   @Override
								public void onClick(DialogInterface arg0, int arg1) {
									Share_FriendActivity.instances.deleteUserSon(subUserBean
											.getSid());
								}
						
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}, null, null,context);
				}
		});
		return contentView;
	}

	public class VideoHolder {
		TextView title;
		LinearLayout delLayout;
	}
}
