package com.views.local.localsnap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the picture browser: each page is a BroImageView (BroGallery only zooms that class)
 * showing one file, decoded down to about the screen size.
 */
public class BrowseAlbumAdapter extends BaseAdapter {
	private Context context;
	private List<String> _paths = new ArrayList<String>();

	public BrowseAlbumAdapter(Context context) {
		this.context = context;
	}

	public void updateDate(List<String> paths) {
		_paths.clear();
		if (paths != null) {
			_paths.addAll(paths);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _paths.size();
	}

	@Override
	public Object getItem(int position) {
		return _paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BroImageView view;
		if (convertView instanceof BroImageView) {
			view = (BroImageView) convertView;
		} else {
			view = new BroImageView(context);
			view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		view.setImageBitmap(decode(_paths.get(position)));
		return view;
	}

	// Decodes with a power-of-two sample size while the picture stays at least the screen size.
	private Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sw = BrowseAlbumActivity.screenWidth > 0 ? BrowseAlbumActivity.screenWidth : 720;
		int sh = BrowseAlbumActivity.screenHeight > 0 ? BrowseAlbumActivity.screenHeight : 1280;
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= sw && opts.outHeight / (sample * 2) >= sh) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
