/*
 * A grid adapter for cloud alarm messages: each cell shows the time part of the event and a
 * Glide-loaded thumbnail, and cells without a video are hidden. Tapping a thumbnail while the
 * shared flag com.utils.Constants._isAlarmOpen is true clears that flag, decodes the message uuid
 * into buf and asks the server, through OkHttp, for a playable URL. The response callback fills
 * static fields in com.utils.Constants and posts one of MSG_96 to MSG_100 to MyHandler. MSG_100
 * starts playback in Fun_RealPlayerOpenGL.instance; each error code shows a toast, sets the flag
 * back to true and reports failure. The success path does not reset the flag here.
 */
package com.adapter;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.basic.APP;
import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.views.opengl.Fun_RealPlayerOpenGL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class RealCloudMsgAdapter extends BaseAdapter {
	private final String TAG = RealCloudMsgAdapter.class.getSimpleName();
	
	private ImageDownloader imageLoader;
	private LayoutInflater inflater;
	private GridView lv;
	private Context context;
	public int _flag = 0;
	// Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	// that builds the adapter; build it on the main thread so that handleMessage runs there.
	private MyHandler _handler = new MyHandler();
	// Result codes posted by the HTTP callback: 96 request failed or status not 200/OK, 97
	// unreadable body or bad JSON, 98 missing start or stop time, 99 empty or "NoSuchKey" URL, 100
	// ready to play.
	private final int MSG_96 = 96;
	private final int MSG_97 = 97;
	private final int MSG_98 = 98;
	private final int MSG_99 = 99;
	private final int MSG_100 = 100;
	// Filled by SDK.DecodeUuid on each accepted tap; the response callback later reads its fourth
	// byte.
	byte[] buf = null;
	public List<Message> _data = new ArrayList<Message>();

	// The constructor creates this directory if it does not exist.
	public String alarmPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/prilalix/alarms/";

	public RealCloudMsgAdapter(Context context, GridView lv) {
		this.context = context;
		this.lv = lv;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (imageLoader == null) {
			imageLoader = new ImageDownloader();
		}
		File dir = new File(alarmPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public void setAlarmListToShow() {
		notifyDataSetInvalidated();
	}
	
	public void clear() {
		_data.clear();
	}
	
	// Does not notify the view; call setAlarmListToShow or notifyDataSetChanged afterwards.
	public void addItem(List<Message> data) {
		_data.addAll(data);
	}
	
	// Replaces the whole list, redraws, and returns the new item count.
	public int updateList(List<Message> data) {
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		VideoHolder vh;
		if (vi == null) {
			vh = new VideoHolder();
			vi = inflater.inflate(R.layout.realplay_cloud_item, null);
			vh.time = (TextView) vi.findViewById(R.id.tv_time);
			vh.iv = (ImageView) vi.findViewById(R.id.msg_img);
			vi.setTag(vh);
		} else {
			vh = (VideoHolder) vi.getTag();
		}
		Message msg = _data.get(position);
		String str = msg.evt_time;
		// 只显示时间部分
		if (msg.evt_time != null && !msg.evt_time.equals("")) {
			str = msg.evt_time.split(" ")[1]; 
			str = str.substring(0, str.length() - 2); 
		}
		vh.time.setText(str);

		vh.iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 
				try {
					System.out.println("test22 cloud alarm item clicked0");
		    		// While a firmware update is flagged, a tap only shows a toast and starts
		    		// nothing.
		    		if(com.views.opengl.Fun_RealPlayerOpenGL.hasUpVersion)
		    		{
		        		APP.ShowToast("您有新固件更新！");
		    			return;
		    		}
					System.out.println("test22 cloud alarm item clicked1");	
					// The flag lets only one request start at a time; it is cleared before the
					// request and set back to true by every error path.
					if (com.utils.Constants._isAlarmOpen) {
						System.out.println("test22 cloud alarm item clicked2");	
						com.utils.Constants._isAlarmOpen = false;
						
						Message msg = _data.get(position);
						// An item without a video resets the flag at once, since no request will
						// be made to reset it.
						if (msg.evt_video.equals("")) {
							com.utils.Constants._isAlarmOpen = true;
							APP.ShowToast(context
									.getString(R.string.Err_recordvide_null));
							return;
						}
						// Each accepted tap gets a fresh 20-byte buffer for the decoded uuid.
						if (buf != null) {
							buf = null;
						}
						if (buf == null) {
							buf = new byte[20];
						}
						System.out.println("test22 cloud alarm item clicked4");
						SDK.DecodeUuid(msg.uuid, buf);
						String reqUrl = com.utils.Constants.hostUrl
								+ "/android/getUrl" + "?ossUrl="
								+ msg.evt_video + "&timeMillis=0";
						System.out.println("test22 cloud alarm item clicked5");
						playCloudAlarm(reqUrl, msg);
						System.out.println("test22 cloud alarm item clicked6");
					}
					System.out.println("test22 cloud alarm item clicked7");	
				} catch (Exception e) {
					APP.ShowToast(SDK.GetErrorStr(-1));
					com.utils.Constants._isAlarmOpen = true;
					LogUtil.d("MsgAdapter", ExceptionsOperator.getExceptionInfo(e));
					System.out.println("test22 cloud alarm item clicked8");	
					return;
				}
				System.out.println("test22 cloud alarm item clicked9");	
			}
		});
		
		// Entries without a video take no space in the grid; the else branch makes the views
		// visible again.
		if(msg.evt_video.equals(""))
		{
			vh.iv.setVisibility(View.GONE);
			vh.time.setVisibility(View.GONE);
		}
		else
		{
			// a recycled cell may have been hidden for an item without video
			vh.iv.setVisibility(View.VISIBLE);
			vh.time.setVisibility(View.VISIBLE);
			Glide.with(context).load(msg.thumb_url).into(vh.iv);
		}

		return vi;
	}

	// After this, _data is null and getCount throws, so call it only once the adapter is no longer
	// attached to the grid.
	public void destroy() {
		imageLoader = null;
		inflater = null;
		lv = null;
		context = null;
		_data.clear();
		_data = null;
	}

	private OkHttpClient _mOkHttpClient = new OkHttpClient();

	private void playCloudAlarm(String url, final Message msg) {
		System.out.println("test22 startCloudRecordPlay2 step-10");
			if (_mOkHttpClient == null) {
				_mOkHttpClient = new OkHttpClient();
			}
			System.out.println("test22 startCloudRecordPlay2 step-9");
			Request request = new Request.Builder().url(url).build();
			Call call = _mOkHttpClient.newCall(request);
			System.out.println("test22 startCloudRecordPlay2 step-8");
			// The callbacks run on an OkHttp background thread, so the results reach the UI
			// through _handler.
			call.enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					System.out.println("test22 startCloudRecordPlay2 step-11");
					android.os.Message smess = new android.os.Message();
					smess.what = MSG_96;
					_handler.sendEmptyMessage(MSG_96);
				}

				@Override
				public void onResponse(Call call, Response response) {
					System.out.println("test22 startCloudRecordPlay2 step-7");
					// Only status 200 with reason "OK" is handled; any other response posts no
					// message but the failure one (MSG_96).
					if (response.code() == 200
							&& response.message().equals("OK")) {
						android.os.Message smess = new android.os.Message();
						try {
							System.out.println("test22 startCloudRecordPlay2 step-6");
							// The response body can be read only once, so the text is kept in
							// reqStr.
							String reqStr = response.body().string();
							
							LogUtil.d(TAG,"playCloudAlarm onResponse + " + reqStr);

							response.request().url();
							JSONObject jsonrsp = new JSONObject(reqStr);
							// A missing "url" key throws JSONException and leads to MSG_97.
							String videoUrl = jsonrsp.getString("url");
							if (videoUrl.equals("NoSuchKey") || videoUrl.equals("")) {
								APP.ShowToast(SDK.GetErrorStr(-1));
								smess.what = MSG_99;
								_handler.sendEmptyMessage(MSG_99);
								return;
							}
						
							// The fourth byte of the decoded uuid becomes the manufacturer type
							// used by the player.
							int type = buf[3];
							com.utils.Constants.devName = msg.devicename;

							com.utils.Constants.evt_video = videoUrl;
							com.utils.Constants.evt_vsize = msg.evt_vsize;
							com.utils.Constants.evt_ManufacturerType = type;
							
							String model = msg.model;
							// Models that FileUtil.is180Device accepts get deviceType -1; all
							// others get 0.
							if(FileUtil.is180Device(model))
							{
								com.utils.Constants.deviceType = -1;
							}
							else
							{
								com.utils.Constants.deviceType = 0;
							}
							
							System.out.println("test22 startCloudRecordPlay2 step-4");
							// Both times go into obj joined by a pipe, for example "S|E", which
							// the handler splits apart again.
							if (msg.evt_time!=null&&msg.evt_stop!=null) {
								System.out.println("test22 startCloudRecordPlay2 step-3");	
								smess.what = MSG_100;
								
								smess.obj = DateUtil.getTimeString(msg.evt_time)
	    							 + "|" + DateUtil.getTimeString(msg.evt_stop);								
								_handler.sendMessage(smess);
								System.out.println("test22 startCloudRecordPlay2 step-2");
							} else {
								smess.what = MSG_98;
								_handler.sendEmptyMessage(MSG_98);
							}
						} catch (JSONException e) {
							smess.what = MSG_97;
							_handler.sendEmptyMessage(MSG_97);
							e.printStackTrace();
						} catch (IOException e) {
							smess.what = MSG_97;
							_handler.sendEmptyMessage(MSG_97);
							e.printStackTrace();
						}
					} else {
						_handler.sendEmptyMessage(MSG_96);
					}
				}
			});
	}
	
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {

				// The outer catch swallows every exception, including one from a null
				// Fun_RealPlayerOpenGL.instance.
				switch (msg.what) {
				case MSG_96:
					APP.ShowToast(SDK.GetErrorStr(-1));
					com.utils.Constants._isAlarmOpen = true;
					
					Fun_RealPlayerOpenGL.instance.startCloudRecordPlay2Failed();
					
					break;
				case MSG_97:
					APP.ShowToast("数据解析错误");
					com.utils.Constants._isAlarmOpen = true;
					
					Fun_RealPlayerOpenGL.instance.startCloudRecordPlay2Failed();
					
					break;
				case MSG_98:
					APP.ShowToast("消息数据不完整");
					com.utils.Constants._isAlarmOpen = true;
					Fun_RealPlayerOpenGL.instance.startCloudRecordPlay2Failed();
					
					break;
				case MSG_99:
					APP.ShowToast(SDK.GetErrorStr(-1));
					com.utils.Constants._isAlarmOpen = true;
					
					Fun_RealPlayerOpenGL.instance.startCloudRecordPlay2Failed();
					
					break;
				case MSG_100: {
					System.out.println("test22 startCloudRecordPlay2 step-1");	
					// Split at the pipe into start and stop strings: "S|E" gives S and E.
					String tem = (String) msg.obj;
					if (!tem.equals("") && tem != null) {
						System.out.println("test22 startCloudRecordPlay2 step0");	
						Fun_RealPlayerOpenGL.instance.startCloudRecordPlay2(tem.split("\\|")[0], tem.split("\\|")[1]);
					}
				}
					break;
				}
			} catch (Exception e) {
				
			}
		}
	}

	public class VideoHolder {
		TextView time;
		ImageView iv;
	}
}
