package com.views.local.localsnap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail grid of one day's snapshots. Each cell's tag is its Holder; the selected mark shows
 * icon_data_select while the item is selected.
 */
public class ImageGridAdapter extends BaseAdapter {
	Activity act;
	public List<ImageItem> dataList;
	int mode;	// 0: local snapshots

	public ImageGridAdapter(Activity act, List<ImageItem> list, int mode) {
		this.act = act;
		this.dataList = list != null ? list : new ArrayList<ImageItem>();
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	// Never null: the grid's tap handler calls toString() on it.
	@Override
	public Object getItem(int position) {
		return dataList.get(position).imagePath;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class Holder {
		public ImageView iv;
		public ImageView selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageItem item = dataList.get(position);
		Glide.with(act).load(new File(item.thumbnailPath)).centerCrop().into(holder.iv);
		holder.selected.setImageResource(item.isSelected ? R.drawable.icon_data_select : 0);
		return convertView;
	}
}
