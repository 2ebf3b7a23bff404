/*
 * Groups a flat channel list under the devices it belongs to, for an ExpandableListView. addItem
 * builds _chnls in step with _devices, so index g of both lists describes the same device.
 * updateList clears both lists, rebuilds them and notifies the view; addItem alone appends and
 * leaves notifying to the caller. getChildView ticks a channel when m_devCartsList holds a cart
 * with the same sid and channel number childPosition + 1; callers fill that list and this class
 * only reads it.
 */
package com.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.ChannelInfoBean;
import com.bean.DevCart;
import com.bean.Device;
import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The multi-channel list: one group per device, one child per channel of that device. A child is
 * ticked while its (device, channel) is in m_devCartsList; child n is channel n+1.
 */
@SuppressLint("InflateParams")
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

	/**
	 * Callers fill this list and this class only reads it; a change shows only when the rows are
	 * bound again, for example after notifyDataSetChanged.
	 */
	public List<DevCart> m_devCartsList = new ArrayList<DevCart>();
	private List<Device> _devices = new ArrayList<Device>();
	private List<List<ChannelInfoBean>> _chnls = new ArrayList<List<ChannelInfoBean>>();
	private Context context;

	public ExpandableListViewAdapter(Context context) {
		this.context = context;
	}

	// Does not notify; the adapter is set on the view afterwards.
	public void addItem(List<Device> devices, List<ChannelInfoBean> chnls) {
		// Each device gets its own list even when no channel matches, which keeps _chnls as long
		// as _devices and yields an empty group. Channels whose sid matches no device are dropped.
		// The cost is devices times channels comparisons.
		for (Device dev : devices) {
			_devices.add(dev);
			List<ChannelInfoBean> list = new ArrayList<ChannelInfoBean>();
			for (ChannelInfoBean bean : chnls) {
				if (dev.sid.equals(bean.getSid())) {
					list.add(bean);
				}
			}
			_chnls.add(list);
		}
	}

	public void updateList(List<Device> devices, List<ChannelInfoBean> chnls) {
		_devices.clear();
		_chnls.clear();
		addItem(devices, chnls);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return _devices.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _chnls.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _devices.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return _chnls.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they change whenever the lists are rebuilt.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.devslist_group_item, null);
		}
		Device dev = _devices.get(groupPosition);
		((TextView) convertView.findViewById(R.id.home_devslist_cell_txtlabel)).setText(dev.devname);
		((TextView) convertView.findViewById(R.id.home_devslist_cell_detaillabel))
				.setText(dev.online == 1 ? R.string.events_dev_online : R.string.events_dev_offline);
		Glide.with(context).load(dev.logo).into((ImageView) convertView.findViewById(R.id.home_devslist_cell_img));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.devslist_channel_item, null);
		}
		Device dev = _devices.get(groupPosition);
		ChannelInfoBean bean = _chnls.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.home_devslist_channel_cell_txtlabel))
				.setText(bean.getName().equals("") ? "CH" + (childPosition + 1) : bean.getName());
		Glide.with(context).load(bean.getLogo()).into((ImageView) convertView.findViewById(R.id.home_devslist_channel_cell_img));
		boolean selected = false;
		// The scan does not stop at the first match, so a duplicate cart still shows a single
		// tick.
		for (DevCart cart : m_devCartsList) {
			if (cart.getDeviceInfo().sid.equals(dev.sid) && cart.getChannelNum() == childPosition + 1) {
				selected = true;
			}
		}
		// INVISIBLE rather than GONE keeps the tick's space in the layout whether the row is
		// ticked or not.
		convertView.findViewById(R.id.home_devslist_channel_cell_select_img).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
