/*
 * Lists the .mp4 recordings of the record folder in a ListView. A tap either plays the file in an
 * outside player or, in batch mode, toggles its selection. The adapter holds both the file list
 * and the selected paths; the item listener, setCheckState, onClick and deleteVideos all read or
 * change that selection. Deletion runs on a worker thread that rescans the folder and posts the
 * new list to the handler, which swaps it into the adapter on the main thread and updates the
 * empty-folder text.
 */
package com.views.bovine;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.basic.APP;
import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Local recordings: the .mp4 files under Constants.RecordPath, newest first, each with the .bmp
 * thumbnail of the same name. A tap plays the file in a video player; in batch mode (set by
 * LocalMediaActivity) taps select files and the delete bar removes them.
 */
public class Fra_VideoActivity extends Fragment implements View.OnClickListener {
	private String TAG = "Fra_VideoActivity";
	// Files smaller than this hold no playable video (recording stopped at once).
	private static final long MIN_VIDEO_SIZE = 1024;
	private View _view;
	private ListView _listView;
	private TextView _noFile;
	public LinearLayout il_delete;
	private ImageView _delImg;
	public VideoAdapter _adapter;
	private boolean _isCheck = false;

	/**
	 * Receives message 0 with the rescanned List<File> from the delete thread and applies it on
	 * this handler's looper, where views may be touched.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && _adapter != null) {
				_adapter.updateList((List<File>) msg.obj);
				showEmpty();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.media_tab_video, null);
		_listView = (ListView) _view.findViewById(R.id.local_listView_video);
		_noFile = (TextView) _view.findViewById(R.id.local_video_nofile);
		il_delete = (LinearLayout) _view.findViewById(R.id.localvideo_delete);
		_delImg = (ImageView) _view.findViewById(R.id.local_video_delete_iv);
		_delImg.setOnClickListener(this);
		// The adapter is made once per fragment instance, so a later onCreateView keeps the
		// existing selection but reloads the file list from disk.
		if (_adapter == null) {
			_adapter = new VideoAdapter(getActivity());
		}
		_adapter.updateList(getVideoList());
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's list directly, which holds because the list
				// has no header rows.
				File file = _adapter._data.get(position);
				if (_isCheck) {
					String path = file.getPath();
					// Selection is keyed by path, so a second tap on a row unselects it and a path
					// is never added twice.
					if (_adapter.positionList.contains(path)) {
						_adapter.positionList.remove(path);
					} else {
						_adapter.positionList.add(path);
					}
					_adapter.notifyDataSetChanged();
				} else {
					playVideo(file);
				}
			}
		});
		showEmpty();
		return _view;
	}

	// Batch mode on or off; leaving it drops the selection.
	public void setCheckState(boolean b) {
		// Uses _adapter, so this must not be called before onCreateView has run.
		_isCheck = b;
		if (!b) {
			_adapter.positionList.clear();
		}
		_adapter.notifyDataSetChanged();
	}

	private void showEmpty() {
		if (_noFile != null) {
			// The TextView exists only after onCreateView, so a handler message that arrives
			// before then skips this.
			_noFile.setVisibility(_adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	public static List<File> getVideoList() {
		List<File> list = new ArrayList<File>();
		// A null RecordPath, or a folder that is missing or unreadable (listFiles gives null),
		// yields an empty list.
		File[] files = Constants.RecordPath == null ? null : new File(Constants.RecordPath).listFiles();
		if (files != null) {
			for (File f : files) {
				// Lowercasing with Locale.US also matches ".MP4" and keeps the match independent
				// of the device locale.
				if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".mp4")) {
					list.add(f);
				}
			}
		}
		// Names start with yyyyMMddHHmmss, so reverse name order is newest first.
		File[] sorted = list.toArray(new File[0]);
		// File's natural order compares pathnames, and every file here is in the same folder, so
		// this orders by name.
		Arrays.sort(sorted, Collections.reverseOrder());
		// Copied into an ArrayList because Arrays.asList is fixed-size and the caller's list may
		// be changed.
		return new ArrayList<File>(Arrays.asList(sorted));
	}

	// Thumbnail saved beside the recording: same name, .bmp.
	public static File getThumbFile(File video) {
		String path = video.getPath();
		// Cuts the last four characters, so "x.mp4" becomes "x.bmp"; callers pass names that end
		// in ".mp4".
		return new File(path.substring(0, path.length() - 4) + ".bmp");
	}

	private void playVideo(File file) {
		// The file may have been deleted since the last scan.
		if (!file.exists()) {
			return;
		}
		if (file.length() < MIN_VIDEO_SIZE) {
			APP.ShowToast(getString(R.string.local_smalfile_tip));
			return;
		}
		// Any failure to start a player, such as no app handling video/mp4, is logged and the tap
		// does nothing.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "video/mp4");
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	public void deleteVideos() {
		try {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.tip_title))
					.setMessage(getString(R.string.local_del_chose_ask))
					.setIcon(R.drawable.help)
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Copies the selection before clearing it, so the worker thread
							// iterates its own list while taps on the UI thread change
							// positionList.
							final List<String> paths = new ArrayList<String>(_adapter.positionList);
							_adapter.positionList.clear();
							new Thread(new Runnable() {
								@Override
								public void run() {
									for (String path : paths) {
										FileUtil.deleteSelected(path);
										FileUtil.deleteSelected(getThumbFile(new File(path)).getPath());
									}
									// The rescan runs on the worker thread, so the folder is read
									// off the main thread.
									Message msg = _handler.obtainMessage(0, getVideoList());
									_handler.sendMessage(msg);
								}
							}).start();
						}
					}).setNegativeButton(getString(R.string.cancel), null).show();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.local_video_delete_iv:
				// The confirmation opens only when something is selected.
				if (_adapter.positionList.size() > 0) {
					deleteVideos();
				}
				break;
		}
	}

	/**
	 * An inner class, so getView can read the fragment's _isCheck.
	 */
	public class VideoAdapter extends BaseAdapter {
		public List<File> _data = new ArrayList<File>();
		// Paths of the selected recordings.
		public List<String> positionList = new ArrayList<String>();
		private Context context;
		/**
		 * One formatter per adapter, used from getView on the main thread.
		 */
		private SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		VideoAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Copies the entries into its own list, so later changes to the caller's list do not reach
		 * the adapter.
		 */
		public void updateList(List<File> data) {
			_data.clear();
			_data.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return _data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoHolder holder;
			// Recycled rows carry their VideoHolder as the tag, which saves the findViewById
			// lookups.
			if (convertView == null) {
				holder = new VideoHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.media_tab_video_item, null);
				holder.thumb = (ImageView) convertView.findViewById(R.id.video_item_img);
				holder.name = (TextView) convertView.findViewById(R.id.video_item_name);
				holder.time = (TextView) convertView.findViewById(R.id.video_item_time);
				holder.check = (ImageView) convertView.findViewById(R.id.video_item_check);
				convertView.setTag(holder);
			} else {
				holder = (VideoHolder) convertView.getTag();
			}
			File file = _data.get(position);
			String name = file.getName();
			// Shows the name without its ".mp4" ending.
			holder.name.setText(name.substring(0, name.length() - 4));
			holder.time.setText(_format.format(new Date(file.lastModified())));
			Glide.with(context).load(getThumbFile(file)).centerCrop().into(holder.thumb);
			if (_isCheck) {
				holder.check.setVisibility(View.VISIBLE);
				// Resource 0 clears the image, so an unselected row shows an empty box in the same
				// place.
				holder.check.setImageResource(positionList.contains(file.getPath()) ? R.drawable.icon_data_select : 0);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			return convertView;
		}

		class VideoHolder {
			ImageView thumb;
			TextView name;
			TextView time;
			ImageView check;
		}
	}
}
