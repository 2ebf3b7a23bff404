/*
 * Drives the cloud device screen: it fetches the user's device, collection and channel lists from
 * the query_dev_info service, caches the three JSON strings in ACache under the user id, and shows
 * them as a tap-to-open device list and a multi-channel checklist. Network loads run as task codes
 * 300 (device list) and 304 (channel list) through OnDoInBackground, whose loadDevData parses into
 * render or renderMulti. Those send handler messages 300 or 304, which rebuild the adapters, and
 * OnPostExecute ends the pull-to-refresh spinners. After each render a handler loop with code 13
 * waits for login, then sends per-device audio and language queries; setDevAudioInput stores their
 * answers in preferences. Task code 3 resolves an alarm clip link and opens the record player.
 */
package com.views;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.DevAdapter;
import com.adapter.ExpandableListViewAdapter;
import com.adapter.Message;
import com.adapter.MsgAdapter;
import com.adapter.PullToRefreshExpandableListView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.backprocess.BackLoginThread;
import com.basic.APP;
import com.bean.ChannelInfoBean;
import com.bean.DevCart;
import com.bean.Device;
import com.bean.DeviceParcel;
import com.bean.LiveVideo;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.prilalix.prilalix.R;
import com.rendara.prilalix.smartlink.ConstantValue;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.views.event.RefreshLayout;
import com.views.opengl.Fun_RealPlayerOpenGL;
import com.views.opengl.yuv.Fun_RealPlayerMultiOpenGL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;

public class Fun_Cloud extends XViewBasic implements AdapterView.OnItemClickListener,
		View.OnClickListener, OnTaskListener {
	/**
	 * Holds the most recently constructed instance; each construction overwrites it.
	 */
	public static Fun_Cloud instance = null;
	private TextView tvNoDev;
	public static final int DOUBLE_CLICKED = 100;
	private String TAG = Fun_Cloud.class.getSimpleName();
	Button btn;
	public CheckBox cb;
	public ViewPager viewPager;
	ArrayList<View> viewList;
	public TextView _localVideo, _localImg;
	public static final String NEWMAIN = "Device_List";
	String getDevicesServerPath = "";
	ListView listView = null;
	private PullToRefreshExpandableListView m_pullToRefreshExpandableListView = null;
	private List<DevCart> _devCartsList = null;
	List<Device> devList;
	public static int devType = 0;
	/**
	 * Guards selected against opening twice: it is cleared when a tap starts being handled and set
	 * back on the paths that open nothing (login wait, offline camera, unknown type).
	 */
	public static boolean _isOpen = true;
	public int _localIndex = 0;
	/**
	 * Set true by the first load and by each refresh. loadDevList and loadDevMultiList render
	 * cached data only while it is true, and OnPostExecute 300 stops the swipe spinner when it is
	 * true. Only task 304's completion clears it.
	 */
	public boolean isrefresh = false;
	float temp = 1;
	List<Message> msgList = new ArrayList<Message>();
	public DevAdapter devAdapter = null;
	private ExpandableListViewAdapter m_expandableListViewAdapter = null;
	private View m_playView = null;
	List<Device> m_devicesList;
	List<ChannelInfoBean> m_chnlsList;
	HashMap<String, Object> isSelected = new HashMap<String, Object>();
	int pageNo = 1;
	/**
	 * Scratch buffer that SDK.DecodeUuid fills in task 3; only byte 3 is read from it afterwards.
	 */
	byte[] buf = new byte[28];
	public ACache cache;
	private ImageView _imgeView;
	
	/**
	 * Wires the views, then loadDevList either renders the cached lists or starts task 300.
	 * _preferences, which sendAudioInput reads, is assigned only after that call.
	 */
	public Fun_Cloud(Activity activity, int layoutId, String strId) {
		super(activity, layoutId, strId);
		context = activity;
		instance = this;
		cache = ACache.get(context);
		_imgeView = (ImageView) findViewById(R.id.imgMore);
		tvNoDev = (TextView) findViewById(R.id.no_dev);
		findViewById(R.id.btn_multi_switch).setOnClickListener(this);
		userId = Constants.userid;
		getDevicesServerPath = Constants.ETShostUrl + "/query_dev_info";
		// Both policies only log (penaltyLog), so disk or network use on this thread and leaked
		// closables are reported, not fatal. The thread policy covers the constructing thread; the
		// VM policy covers the whole process.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().build();
		StrictMode.setVmPolicy(vmpolicy);
		loadDevList();
		_preferences = APP.GetMainActivity().getSharedPreferences(NEWMAIN, 0);
	}

	public void getSize() {
		APP.ShowToast("SIZE!");
	}

	// The header button btn_multi_switch swaps the device list and the multi-channel list.
	@Override
	protected void onClick(int id) {
		// A visible rflayout means the device list is showing. Its visibility alone decides which
		// list comes next, and the channel list is loaded only when switching to it.
		boolean multi = rflayout.getVisibility() == View.VISIBLE;
		rflayout.setVisibility(multi ? View.GONE : View.VISIBLE);
		findViewById(R.id.myhome_devslist_lay).setVisibility(multi ? View.VISIBLE : View.GONE);
		if (multi) {
			loadDevMultiList();
		}
	}

	/**
	 * render passes the message code 13. _bNotify
	 * keeps a second polling chain from starting while one is running.
	 */
	private void startNotify(int what) {
		if (!_bNotify) {
			_handler.sendEmptyMessage(what);
			_bNotify = true;
		}
	}

	private void stopNotify() {
		_bNotify = false;
	}

	@Override
	public void OnMessage(android.os.Message msg) {
		// Code 1001 starts task 3 with msg.obj, which OnDoInBackground's case 3 casts to a
		// com.adapter.Message alarm.
		switch (msg.what) {
		case 1001:
			APP.ShowWaitDlg(this, R.string.querying, 3, msg.obj);
			break;
		default:
			break;

		}
	}

	/**
	 * Acts only when the tap count is 1; a double tap inside the 300 ms window (count 2 or more)
	 * opens nothing. A firmware update recorded for this sid in the Info_Login preferences with a
	 * positive count blocks opening with a toast. Any exception is swallowed.
	 */
	public void selected(android.os.Message msg, int _nClickedCount, int index) {
		SharedPreferences sp = APP.GetMainActivity().getSharedPreferences("Info_Login", Context.MODE_PRIVATE);
		if ((sp.getBoolean("updating", false) && sp.getString("updatingsid", "").equals(devList.get(index).sid) && sp.getInt("updatingcount", 0) > 0)) {
			Toast.makeText(APP.GetMainActivity(),APP.GetString(R.string.st_firmware_updating),Toast.LENGTH_SHORT).show();
		}else{
			try {
				if (_nClickedCount == 1) {
					if (_isOpen && devList.size() > 0) {
						_isOpen = false;
						Device dev = devList.get(index);
						
						// Every type except collected live streams (100) needs login state 200.
						// Otherwise the login thread is started if it is not running, waitIDMLogin
						// is called, and the tap ends without opening anything.
						if (BackLoginThread.state != 200&&dev.type!=100) {
							if(!BackLoginThread.runFlag){
								Main.Instance._loginThread.start();
							}
							Main.Instance._loginThread.waitIDMLogin();
							_isOpen = true;
						}else{
							switch (dev.type) {
							case 1:
								if (dev.online != 0) {
									devType = dev.type;
									// Constants.deviceType ends as -1 for models
									// FileUtil.is180Device accepts and 0 for others, replacing the
									// dev.type written on this line.
									Constants.deviceType = dev.type;
									//判断是否是180设备
									if (FileUtil.is180Device(dev.model)) {
										Constants.deviceType = -1;
									} else {
										Constants.deviceType = 0;
									}
									
									Intent intent = new Intent(ACT, Fun_RealPlayerOpenGL.class);

									DeviceParcel devParcel = new DeviceParcel(dev);
									// A null channelNo becomes channel 0 in the parcel handed to
									// the player.
									devParcel.channelNo = (dev.channelNo == null) ? 0 : dev.channelNo;
									intent.putExtra("device", (java.io.Serializable) devParcel);
									
									ACT.startActivity(intent);
								} else {
									// an offline camera can't be opened; the multi-channel list says the same
									APP.ShowToast(SDK.GetErrorStr(-896));
									_isOpen = true;
								}
								
								break;
							// H5Url控制
							case 100:// 实时视频
								// Collected live streams open in NewWebActivity with playType 0;
								// recordings (101) below use playType 1.
								Intent intent = new Intent("android.intent.action.VIEW");
								intent.setClassName(ACT, "com.views.NewWebActivity");
								String url = Constants.hostUrl + "/LiveAction_toPlays?lc.deviceId="+ dev.sid;

								Log.d(TAG, "play live url:" + url + " type= "+ dev.type);
								intent.putExtra("url", url);
								intent.putExtra("playType", "0");
								
								APP.GetMainActivity().startActivity(intent);
								break;
							case 101:// 录像
								Intent intent1 = new Intent("android.intent.action.VIEW");
								intent1.setClassName(ACT,"com.views.NewWebActivity");
								String url1 = Constants.hostUrl+ "/LiveAction_playVideo?lc.deviceId="+ dev.sid;
								Log.d(TAG, "play live url:" + url1);
								intent1.putExtra("url", url1);
								intent1.putExtra("playType", "1");
								APP.GetMainActivity().startActivity(intent1);
								break;
								
								default:
									// Unknown types open nothing, so the guard is released.
									_isOpen = true;
									break;
							}
						}
					}
				}

			} catch (Exception e) {

			}
		}

	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 13:
					// Code 13 polls every 500 ms until BackLoginThread.state is 200, then ends the
					// chain and sends the device queries once. Example: render runs before login,
					// so the state is not 200 and the message re-posts itself every 500 ms. On the
					// first poll after login, stopNotify clears _bNotify and the re-post is
					// skipped.
					if (BackLoginThread.state == 200) {
						stopNotify();
						sendAudioInput();
					}
					if (_bNotify) {
						_handler.sendEmptyMessageDelayed(13, 500);
					}
					break;
				case DOUBLE_CLICKED:
					// Fires 300 ms after the first tap on a view, and the count gathered meanwhile
					// tells single taps from double taps. Resetting the count and last view lets
					// the next tap start a new window.
					selected(msg, _nClickedCount, msg.arg1);
					_nClickedCount = 0;
					_lastClieckView = null;
					break;
				case 300:
					// A fresh DevAdapter is built from devList on each render. An empty list shows
					// the no-device text, and the wait dialog is dismissed only once logged in.
					devAdapter = new DevAdapter(context);
					devAdapter.addItem(devList);
					if (devList.size() == 0) {
						Toast.makeText(context, "暂无设备，请点击右上角添加设备", Toast.LENGTH_LONG).show();
					
						tvNoDev.setVisibility(View.VISIBLE);
					} else {
						tvNoDev.setVisibility(View.GONE);
					}
					// 设置设备数
					ConstantValue.DEVICE_NUM = devList.size();
					
					listView.setAdapter(devAdapter);
					if(BackLoginThread.state==200){
						APP.dismissProgressDialog();
					}
					break;
					
				case 304:
					// The first 304 creates the adapter and expands the group of each online
					// device, reading group i from m_devicesList index i. Later 304s only update
					// the adapter's data.
					if(m_expandableListViewAdapter ==null){
						m_expandableListViewAdapter = new ExpandableListViewAdapter(context);
						m_expandableListViewAdapter.addItem(m_devicesList,m_chnlsList);
						m_pullToRefreshExpandableListView.setAdapter(m_expandableListViewAdapter);
						
						m_pullToRefreshExpandableListView.setGroupIndicator(null); //不显示箭头
						for(int i=0;i<m_expandableListViewAdapter.getGroupCount();i++){
							Device deviceInfo = m_devicesList.get(i);
							//设备在线时展开
							if(deviceInfo.online ==1){
								m_pullToRefreshExpandableListView.expandGroup(i);
							}
						}
					}else{
						m_expandableListViewAdapter.updateList(m_devicesList,m_chnlsList);
					}
					break;
					
				case 1001:
					OnMessage(msg);
					break;
				default:

					break;
				}
			} catch (Exception e) {
			}
		}
	}

	public void loadDevList() {
		try {
			// Listeners are wired only on the first call; later calls only reload.
			if (listView == null) {
				listView = (ListView) findViewById(R.id.main_list);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
						//第二次点击
						if (v.equals(_lastClieckView)) {	
							_nClickedCount++;
						} else {
							// 第一次点击
							_nClickedCount = 1;
							android.os.Message msg = new android.os.Message();
							msg.what = DOUBLE_CLICKED;
							msg.obj = v;
							msg.arg1 = position; // 位置用于获取SID
							_handler.sendMessageDelayed(msg, 300);
						}
						_lastClieckView = v;
						
					}

				});
				rflayout = (RefreshLayout) findViewById(R.id.pull_refresh_mainNew);
				rflayout.setColorSchemeResources(R.color.title_start, R.color.title_start, R.color.title_start, R.color.title_start);
				rflayout.setProgressBackgroundColorSchemeResource(R.color.white);
				rflayout.setDistanceToTriggerSync(200);
				rflayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Refresh is refused while not logged in. Otherwise
						// FileUtil.getUserSonForDevice is called and task 300 reloads from the
						// server.
						if (BackLoginThread.state != 200) {
							APP.ShowToast(APP.GetMainActivity().getText(R.string.sys_logining).toString());
							rflayout.setRefreshing(false);
						} else {
							isrefresh = true;
							FileUtil.getUserSonForDevice();
							APP.ShowWaitDlg(Fun_Cloud.this, R.string.openning_ReloadData, 300, 0, false);
						}
					}
				});
				isrefresh = true;

			}
			// With no cached device string for this user, task 300 fetches from the server. With a
			// cache, the cached devices, collections and channels are rendered at once, without a
			// network call.
			if (cache.getAsString(userId + "_devices") == null) {
				LogUtil.d(TAG, userId + "用户，没有设备列表的缓存，直接加载!");
				APP.ShowWaitDlg(this, R.string.openning_ReloadData, 300, 0, false);
				
			} else {
				LogUtil.d(TAG, userId + "用户，有设备列表的缓存!");
				if (isrefresh) {
					render(cache.getAsString(userId + "_devices"),
							cache.getAsString(userId + "_collects"),
							cache.getAsString(userId + "_chnls"),
							isrefresh);
				}

			}
		} catch (Exception e) {

		}

	}

	public void loadDevMultiList() {
		try {
			if (m_pullToRefreshExpandableListView == null) {
				_devCartsList = new ArrayList<DevCart>();
				m_pullToRefreshExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.myhome_devslist_refreshview);
				
				m_pullToRefreshExpandableListView.setOnRefreshListener(new OnPullableRefreshListener());
				m_pullToRefreshExpandableListView.setOnChildClickListener(new OnClickDevicesChildListListener());
				
				//播放所选通道
				m_playView = findViewById(R.id.myhome_devslist_bottomlayout03);
				m_playView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Opens the multi-channel player only when at least one channel is
							// selected, passing the selection as a Serializable extra.
							if (_devCartsList.size() > 0) {
								Intent intent = new Intent(ACT, Fun_RealPlayerMultiOpenGL.class);
								if(_devCartsList!=null&&_devCartsList.size()>0){
									intent.putExtra("RealPlayer_devices", (Serializable) _devCartsList);
								}
	
								ACT.startActivity(intent);
							}else {
								APP.ShowToast(APP.GetString(R.string.Video_home_select_chn));
							}
						} catch (Exception e) {
							System.out.println(111);
						}
					}
				});
				isrefresh = true;
			}
			if (cache.getAsString(userId + "_devices") == null) {
				LogUtil.d(TAG, userId + "用户，没有设备列表的缓存，直接加载!");
				APP.ShowWaitDlg(this, R.string.openning_ReloadData, 300, 0, false);
				
			} else {
				LogUtil.d(TAG, userId + "用户，有设备列表的缓存!");
				if (isrefresh) {
					renderMulti(cache.getAsString(userId + "_devices"),
							cache.getAsString(userId + "_chnls"), isrefresh);
				}
			}
		} catch (Exception e) {

		}

	}

	private String userId;
	private SharedPreferences _preferences;
	private RefreshLayout rflayout;
	ImageView iv;
	private PullToRefreshScrollView scrollViewDev;

	@Override
	public Object OnDoInBackground(int type, int arg1, int arg2, Object obj) {
		// Returns loadDevData's code for tasks 300 and 304 and the HTTP map for task 3. Unknown
		// codes and caught exceptions give Integer -1.
		Object nRet = Integer.valueOf(0);
		try {
			switch (type) {
			case 300:
				nRet = loadDevData(1);
				// -1 when devList has never been built, i.e. nothing was rendered yet.
				if(devList==null){
					nRet = -1;
				}
				return nRet;
				
			case 304:
				return loadDevData(2);
				
			case 3:
				Message alrm = (Message) obj;
				// timeMillis is always sent as 0, and byte 3 of the decoded uuid is kept in
				// Constants.evt_ManufacturerType.
				String param = "?ossUrl=" + alrm.evt_video + "&timeMillis=" + 0;
				Map<String, Object> map = HttpURLConnectionTools.get(Constants.hostUrl + "/android/getUrl" + param);
				SDK.DecodeUuid(alrm.uuid, buf);
				Constants.evt_ManufacturerType = buf[3];
				return map;
			}

		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		nRet = Integer.valueOf(-1);
		return nRet;
	}

	/**
	 * Returns 0 on success, on the nologin reply and when an exception is caught. It returns -100
	 * when reading data, collects or chan_conf from the JSON fails, and -101 when the HTTP code is
	 * not 200. A good reply is cached under userId_devices, _collects and _chnls before rendering,
	 * so the next loadDevList can render it without the network.
	 */
	public int loadDevData(int type) {
		JSONObject json = null;
		int result = 0;
		try {
			String getDevices = "?sid=" + userId + "&cid="+ Constants.session_Id;
			LogUtil.d(TAG, "request string:"+getDevicesServerPath);
			Map<String, Object> map = HttpURLConnectionTools
					.get(getDevicesServerPath+getDevices);
			int code = Integer.parseInt(map.get("code").toString());
			if (code == 200) {
				json = new JSONObject(map.get("data").toString());
				LogUtil.d(TAG, "json:"+json.toString());
				try {
					String data = json.getString("data");
					// A nologin reply means the session expired; nothing is cached or rendered,
					// and 0 is still returned.
					if ("nologin".equals(data)) {
						LogUtil.d(TAG, "列表session超时");
					} else {
						cache.put(userId + "_devices", data);
						cache.put(userId + "_collects", json.getString("collects"));
						cache.put(userId + "_chnls", json.getString("chan_conf"));

						if (type == 1) {
							// the channel list's load (type 2) leaves the device list as it is
							devList = new ArrayList<Device>();

							render(data, json.getString("collects"),
									json.getString("chan_conf"), isrefresh);
						}else{
							renderMulti( data,
									json.getString("chan_conf"), isrefresh);
						}
					}

				} catch (JSONException e) {
					result = -100;
					LogUtil.d(TAG, "/android/getDevices...error..json:" + json.toString() + "\n" + e.getMessage());
				}
			} else {

				LogUtil.i(TAG, map.get("code").toString());
				result = -101;
			}

		} catch (Exception e) {
			LogUtil.d(TAG, ExceptionsOperator.getExceptionInfo(e));

		}
		return result;
	}

	/**
	 * Rebuilds devList from the three strings. Each real device from jsonString carries the
	 * channels from chnls whose sid matches. A shared device (isowner 0) gets a label naming its
	 * sub-user from Constants._subUserList. Collected streams from collects follow as offline
	 * pseudo-devices. "{}" marks an empty set. Afterwards message 300 rebuilds the adapter and the
	 * code-13 poll starts.
	 */
	private void render(String jsonString, String collects, String chnls,
			boolean isrefresh) {
		// devList is read by taps on the main thread: it is rebuilt there
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// The posted run reuses the same captured strings and re-enters on the handler's
			// thread.
			_handler.post(new Runnable() {
				public void run() {
					render(jsonString, collects, chnls, isrefresh);
				}
			});
			return;
		}

		try {
			if (devList == null) {
				devList = new ArrayList<Device>();
			}
			devList.clear();
			if (!jsonString.equals("{}")) {
				JSONArray json = JSON.parseArray(jsonString);
				for (int i = 0; i < json.size(); i++) {

					Device deviceData = JSON.toJavaObject((JSON) json.get(i),Device.class);
					deviceData.channelList = new ArrayList<ChannelInfoBean>();
					if (chnls != null && !chnls.equals("{}")) {
						// The channel array is parsed again for every device, so the cost grows
						// with devices times channels.
						JSONArray chnlarray = JSON.parseArray(chnls);
						for (int j = 0; j < chnlarray.size(); j++) {
							ChannelInfoBean bean = JSON.toJavaObject((JSON)chnlarray.get(j),ChannelInfoBean.class);
							if(deviceData.sid.equals(bean.getSid())){
								deviceData.channelList.add(bean);
							}
						}
					}
					for (int j = 0; j < Constants._subUserList.size(); j++) {

						if (deviceData.isowner == 0&& deviceData.sid.equals(Constants._subUserList.get(j).getDid())) {
							deviceData.setSubUserName("  "+ APP.GetString(R.string.Video_cloud_list_title_from)+ "[" + Constants._subUserList.get(j).getUsername()+ "]" + APP.GetString(R.string.Video_cloud_list_title_share));
						}

					}
					devList.add(deviceData);

				}
			}

			if (!collects.equals("{}")) {
				JSONArray jsonArray = JSON.parseArray(collects);
				for (int i = 0; i < jsonArray.size(); i++) {
					LiveVideo liveVideo = JSON.toJavaObject((JSON) jsonArray.get(i), LiveVideo.class);
					Device deviceData = new Device();
					deviceData.devname = liveVideo.getLivename();
					deviceData.sid = liveVideo.getSid();
					deviceData.logo = liveVideo.getImg();
					deviceData.online = 0;
					deviceData.userid = "";
					// Stream type 0 becomes 100 (live view) and any other type becomes 101
					// (recording), the two web cases in selected.
					if (liveVideo.getType() == 0) {
						deviceData.type = 100;
					} else {
						deviceData.type = 101;
					}
					devList.add(deviceData);
				}
			}


			_handler.sendEmptyMessage(300);
			// Starts a poll only when none is running; see message 13.
			startNotify(13);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	/**
	 * For each online device with a known SDK version, registers the version with the SDK. For
	 * devices with at most one channel, it sends the ExtCommandReq queries 202 and 203, plus 153
	 * for owners, whose answers are not stored yet. Preference keys are the sid followed by the
	 * query id; sid "abc" with id 202 gives "abc202". A value of -1 or an empty string means
	 * unknown, so each query repeats on later renders until setDevAudioInput stores a reply.
	 */
	public void sendAudioInput() {
		try {
			for (int i = 0; i < devList.size(); i++) {
				Device bean = devList.get(i);
				if (bean.online == 1&&bean.sdkver!=null) {
					// 设备版本信息录入
					SDK.AddDeviceVersion(bean.sid, bean.sdkver);
					if (bean.channels<=1) {
						// 查询采集通道数
						if (_preferences.getInt(bean.sid + 202, -1) == -1) {
							String str = "{\"id\":202,\"method\":\"devAudioInput.factory.getCollect\",\"params\":null}";
							SDK.ExtCommandReq(1, bean.sid, str.getBytes(),str.getBytes().length);
						
						}
						// 查询输出通道数
						if (_preferences.getInt(bean.sid + 203, -1) == -1) {
							String str = "{\"id\":203,\"method\":\"media.getAudioOutputDeviceChannels\",\"params\":null}";
							SDK.ExtCommandReq(1, bean.sid, str.getBytes(),str.getBytes().length);
						}
						
						// 查询默认语言
						if (_preferences.getString(bean.sid + 153, "")
								.equals("")) {
							if (bean.isowner == 1) {
								String str = "{\"id\":153,\"method\":\"magicBox.getProductDefinition\",\"params\":{\"name\":\"DefaultLanguage\"}}";
								SDK.ExtCommandReq(1, bean.sid, str.getBytes(),str.getBytes().length);
							}
						}
					}
				}
				
			
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	/**
	 * Stores a reply under the same key sendAudioInput checks (_uuId + methodId). Id 153 stores
	 * the definition string; any other id stores the parsed channels integer. Null or empty data
	 * stores nothing, and a missing or non-numeric channels field is logged and dropped.
	 */
	public void setDevAudioInput(String _uuId, String strData, int methodId) {
		try {
			if (strData != null && !strData.equals("")) {

				if (methodId == 153) {
					String languageString = JSON.parseObject(strData).getString(
							"definition");
					_editor = _preferences.edit();
					_editor.putString(_uuId + methodId, languageString);
					_editor.commit();
				} else {
					int channels = Integer.parseInt(JSON.parseObject(strData).getString(
							"channels"));
					_editor = _preferences.edit();
					_editor.putInt(_uuId + methodId, channels);
					_editor.commit();
				}
			}

		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	private SharedPreferences.Editor _editor;

	/**
	 * Pages over the given views; the first instantiation of page 0 loads the device list once.
	 */
	class MyPagerAdapter extends PagerAdapter {
		public String TAG = "ViewPagerAdapter";

		private int mChildCount = 0;

		private ArrayList<View> views;
		private boolean isFirst = true;// 是否是第一次进入

		public MyPagerAdapter(ArrayList<View> views) { // 构造方法，参数是我们的页卡
			this.views = views;
		}

		@Override
		public int getCount() {
			return (views != null) ? views.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) { // 这个方法用来实例化页卡
			((ViewPager) container).addView(views.get(position), 0);
			if (position == 0) {
				// 刷新列表
				if (isFirst) {
					loadDevList();
					isFirst = false;
				}
			}
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}

		@Override
		public void destroyItem(View container, int position, Object object) { // 移出一个给定位置的页面。适配器有责任从容器中删除这个试图。
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void notifyDataSetChanged() {
			// Records the page count, so that many following getItemPosition calls return
			// POSITION_NONE and the pager recreates each page. Example: with 2 pages, the first
			// two calls return NONE and later calls use the default.
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			if (mChildCount > 0) {
				mChildCount--;

				return POSITION_NONE;
			}

			return super.getItemPosition(object);
		}
	}

	/**
	 * render relies on this handler's looper being the main looper when it posts its work here.
	 */
	private MyHandler _handler = new MyHandler();

	Context context;
	private boolean _bNotify = false;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	/**
	 * Tap-counting state shared by the list's item listener and the DOUBLE_CLICKED handler, which
	 * resets both.
	 */
	View _lastClieckView = null;
	int _nClickedCount = 0;

	/**
	 * Toggles one channel of a device in _devCartsList, the selection the play button hands to the
	 * multi-channel player.
	 */
	class OnClickDevicesChildListListener implements ExpandableListView.OnChildClickListener {
		
		@Override
		public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPositon,
				int childPosition, long id) {
			Log.i("andy", "OnClickDevicesChildListListener"+childPosition);

			try {
				
				// 离线设备无法点击
				if (m_devicesList.get(groupPositon).online==0) {
					APP.ShowToast(SDK.GetErrorStr(-896));
					return false;
				}

				DevCart devCart = new DevCart();
				devCart.setDeviceInfo(m_devicesList.get(groupPositon));
				
				// Channel numbers are 1-based: child 0 is channel 1.
				devCart.setChannelNum(childPosition+1);
				
				boolean isSelected=false;
				int select_index = -1;
				
				//已经选择的
				for (int i=0;i<_devCartsList.size();i++) {
										
					DevCart _devCart=_devCartsList.get(i);
					
					if (_devCart.getDeviceInfo().getSid().equals(devCart.getDeviceInfo().getSid())) {
					
						//判断是否是同个通道
						if (devCart.getChannelNum()==_devCart.getChannelNum()) {
							select_index = i;
							isSelected=true;
						}
						
					}
				}
				// 如果勾选上，则放入到列表后面，如果取消勾选，则删除
				if (isSelected) {
					_devCartsList.remove(select_index);
				} else {
					if (_devCartsList.size() >= 4) {
						Toast.makeText(context,R.string.alertMsg23, Toast.LENGTH_SHORT).show();
					} else {
						_devCartsList.add(devCart);
					}
				}
				
				/*同步已选择的通道**/
				m_expandableListViewAdapter.m_devCartsList.clear();
				m_expandableListViewAdapter.m_devCartsList.addAll(_devCartsList);

				//刷新列表
				m_expandableListViewAdapter.notifyDataSetChanged();

			} catch (Exception e) {
			}
			return true;
		}
	}

	/**设备下拉刷新事件**/
	public class OnPullableRefreshListener implements PullToRefreshExpandableListView.OnRefreshListener{

		@Override
		public void onRefresh() {
			isrefresh = true;
			APP.ShowWaitDlg(Fun_Cloud.this, R.string.openning_ReloadData, 304, 0,false);
		}

		
	}
	
	/**
	 * Unlike render, this runs on the calling thread and only fills m_devicesList and m_chnlsList.
	 * Channels with a null or empty logo are left out, and "{}" means an empty set. Message 304
	 * then shows the lists.
	 */
	private void renderMulti(String devices, String chnls, boolean isrefresh) {
		try {
			if (m_devicesList == null) {
				m_devicesList = new ArrayList<Device>();
			}
			if (m_chnlsList == null) {

				m_chnlsList = new ArrayList<ChannelInfoBean>();
			}
			m_devicesList.clear();
			m_chnlsList.clear();

			if (!devices.equals("{}")) {
				JSONArray json = JSON.parseArray(devices);
				for (int i = 0; i < json.size(); i++) {
					Device deviceData = JSON.toJavaObject((JSON) json.get(i),Device.class);
					m_devicesList.add(deviceData);

				}
			}
			if (chnls != null && !chnls.equals("{}")) {
				JSONArray chnlarray = JSON.parseArray(chnls);
				for (int j = 0; j < chnlarray.size(); j++) {
					ChannelInfoBean bean = JSON.toJavaObject((JSON) chnlarray.get(j),ChannelInfoBean.class);
					if (bean.getLogo() != null && !bean.getLogo().equals("")){
						m_chnlsList.add(bean);
					}
				}
			}
			_handler.sendEmptyMessage(304);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}

	}

	@Override
	public int OnPostExecute(int type, int arg1, int arg2, Object obj, Object objPost) {
		Integer nRet;
		try {
			switch (type) {
			case 300:

				nRet = (Integer) objPost;

				// Non-zero results of task 300, such as -101 for a failed HTTP code or -1 with no
				// devList, are shown as SDK error text.
				if (nRet != 0) {
					APP.ShowToast(SDK.GetErrorStr(nRet));
				}
				
				LogUtil.d(TAG, "isrefresh =  "+isrefresh);
				if(isrefresh){
					rflayout.setRefreshing(false);
				}
				break;
				
			case 304:
				
				// Once cleared, the next loadDevList or loadDevMultiList call renders nothing from
				// the cache until something sets isrefresh again.
				isrefresh=false;
				m_pullToRefreshExpandableListView.onRefreshComplete();
				break;
			case 3:
				Map<String, Object> json = (Map<String, Object>) objPost;
				int code = Integer.parseInt(json.get("code").toString());
				if (code == 200) {
					try {
						String data = new JSONObject(json.get("data").toString()).getString("url");
						
						
						// A url of NoSuchKey counts as a failure. MsgAdapter._isOpenAlarm is set
						// back to true on this and each other failure path, and is left unchanged
						// only when the player opens.
						if (data.equals("NoSuchKey")) {
							APP.ShowToast(SDK.GetErrorStr(-1));
							

							MsgAdapter._isOpenAlarm = true;
							break;
						}
				
								// The link reaches the player through Constants.evt_video, not the
								// intent. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
								// Fun_RecordPlay forward instead of stacking a new one.
								Constants.evt_video=data;
								Intent intent = new Intent(context, Fun_RecordPlay.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								context.startActivity(intent);
								
								LogUtil.d("MsgAdapter", "HttpURLConnectionTools  url.....");
								break;
								
						
					} catch (JSONException e) {
						MsgAdapter._isOpenAlarm = true;

						LogUtil.d("MsgAdapter",	ExceptionsOperator.getExceptionInfo(e));
						APP.ShowToast(SDK.GetErrorStr(-1));
						break;
					}
				} else {

					MsgAdapter._isOpenAlarm = true;
					APP.ShowToast(SDK.GetErrorStr(-1));
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// the clip's link request failed in the background (-1, not a map)
			if (type == 3) {
				MsgAdapter._isOpenAlarm = true;
				APP.ShowToast(SDK.GetErrorStr(-1));
			}
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		return 0;
	}

}
