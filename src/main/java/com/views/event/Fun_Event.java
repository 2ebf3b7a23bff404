/*
 * Shows a user's alarm messages from the server's /android/getMessage endpoint as one row per
 * date, each row holding an inner list of that day's messages, with a device picker,
 * pull-to-refresh and load-more. Loads start from message 1003 (device pick, first display, device
 * name change), 1004, onRefresh or onLoad, which hand code 303 and a direction to APP.ShowWaitDlg.
 * OnDoInBackground's 303 case turns that direction into a first-page or next-page loadMsgData
 * call, and OnPostExecute reports any nonzero result. The returned JSON is cached per user and
 * parsed by msgRender on the main thread into msgList, _msgDateList and _dataAndMsgMap. A 303
 * message then refreshes the row adapter and switches between the data and no-data layouts.
 */
package com.views.event;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.Message;
import com.adapter.MsgAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.basic.APP;
import com.bean.BriefInfoBean;
import com.bean.Device;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.ctrl.EventGridviewAdapter;
import com.ctrl.IXList;
import com.ctrl.XListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.Fun_Cloud;
import com.views.OnTaskListener;
import com.views.XViewBasic;
import com.views.event.detail.NewMsgDetail2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.afinal.simplecache.ACache;
import org.json.JSONObject;

public class Fun_Event extends XViewBasic implements IXList, OnTaskListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
	private String TAG = "Fun_Event";
	private EventGridviewAdapter eventGridviewAdapter;// 分类的适配器
	private XListAdapter _adpDvrs;

	/**
	 * Every kept message of the loaded pages; only a PULL_FROM_START load empties it, so load-more
	 * pages pile up here and are regrouped by date in msgRender.
	 */
	List<Message> msgList = new ArrayList<Message>();
	/**
	 * Picker devices in sorted order; deviceNameList holds their names at the same indexes, which
	 * onOptionsSelect relies on when it maps the picked index back to a device.
	 */
	List<BriefInfoBean> deviceList = new ArrayList<BriefInfoBean>();
	ArrayList<String> deviceNameList = new ArrayList<>();

	private String getMsgServerPath = Constants.hostUrl + "/android/getMessage";

	// 新的界面中
	private ListView listViewMsg = null;
	private MsgListViewAdapter _msgListViewAdapter = null;
	/**
	 * Becomes true once the list view is found or a pull starts; loadMsgList renders a cached
	 * result only while it is set.
	 */
	private boolean isrefresh = false;
	/**
	 * While true, getView skips binding the inner message lists; the 303 handler resets it before
	 * redrawing.
	 */
	private boolean isOnLoad = false;
	private RelativeLayout event_nodata_lay, event_data_lay;
	private FrameLayout tipTops;
	/**
	 * Server page number: loadMsgList and the delayed part of onRefresh set it to 1, and each
	 * PULL_FROM_END load adds one before sending it.
	 */
	private int pageNo = 1;
	/**
	 * Cleared only by the second 1003 message, whatever sent it, so OnVisibility's first-display
	 * branch may run twice.
	 */
	private boolean isFristVisibility = true;
	private boolean isNoVisibility = true;
	/**
	 * Bound to the looper of the thread that builds this view; msgRender posts to it expecting
	 * that to be the main thread.
	 */
	private MyHandler _handler = new MyHandler();
	public ACache _cache;
	private ZProgressHUD progressHUD;// dialog
	private Context context;

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 101:
				loadMsgList(false);
				break;
			}
		}
	}

	/**
	 * initView has to run before setPaddingSmart because it assigns tipTops; the search window is
	 * then reset to the current day.
	 */
	public Fun_Event(Activity activity, int layout_resid, String cfgTag) {
		super(activity, layout_resid, cfgTag);
		context = activity;
		_cache = ACache.get(context);
		initView();
		StatusBarUtil.darkMode(activity);
		StatusBarUtil.setPaddingSmart(activity, tipTops);
		progressHUD = ZProgressHUD.getInstance(activity);
		progressHUD.setMessage("加载中...");
		progressHUD.setSpinnerType(2);

		resetSearchTime();
	}

	private RefreshLayout swipeLayout;// 加载下移刷新+上移加载更多
	private Button _btnSearch;
	private TextView tvDev;
	@SuppressLint({ "InlinedApi", "InflateParams", "ResourceAsColor" })
	private void initView() {
		tipTops = (FrameLayout) findViewById(R.id.hhheader);
		event_nodata_lay = (RelativeLayout) findViewById(R.id.event_nodata_lay);
		event_data_lay = (RelativeLayout) findViewById(R.id.event_data_lay);
		 
		//刷新
		swipeLayout = (RefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(R.color.title_start, R.color.title_start, R.color.title_start, R.color.title_start);
		swipeLayout.setProgressBackgroundColorSchemeResource(R.color.white);
		// A pull has to travel 200 pixels before onRefresh fires.
		swipeLayout.setDistanceToTriggerSync(200);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setOnLoadListener(this); 
		
		_btnSearch = (Button) findViewById(R.id.enevt_search);
		_btnSearch.setOnClickListener(this);

		//选择设备菜单
		pwOptions = new OptionsPopupWindow(context, 18);
		pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// options1 indexes deviceList directly, which holds because getDevList builds
				// deviceNameList from deviceList after sorting it.
				BriefInfoBean deviceBean = deviceList.get(options1);
				popItemSelectOptions = options1;
				String sid = deviceBean.getSid();
				// Stored statically so later onRefresh and onLoad calls stay on this device.
				_lastAlarmSid = sid;
				Bundle bdData = new Bundle();
				bdData.putString("startTime", "");
				bdData.putString("endTime", "");
				bdData.putString("sid", sid);

				android.os.Message msg = new android.os.Message();
				msg.setData(bdData);
				msg.what = 1003;
				APP.SendMsg(R.id.fun_event, msg);
			}
		});

		tvDev = (TextView) findViewById(R.id.event_textDev);
		tvDev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to pick until checkDevList has filled the names from the device cache.
				if (deviceNameList.size()==0){
					Toast.makeText(context, "没有设备", Toast.LENGTH_LONG).show();
				}else {
					pwOptions.setSelectOptions(popItemSelectOptions);
					pwOptions.showAtLocation(tvDev, Gravity.BOTTOM, 0, 0);
				}
			}
		});
	}

	// 加载列表
	public void loadMsgList(boolean isShow) {
		try {
			if (listViewMsg == null) {
				listViewMsg = (ListView) findViewById(R.id.right_event_listView);
				// The first call always counts as a refresh, so a cached result gets rendered
				// then.
				isrefresh = true;
			}
			pageNo = 1;
			// 1003 and refreshAlarm remove this key just before calling, so they always take the
			// network branch.
			String json = _cache.getAsString(Constants.userid + "_msgList");
			if (json == null) {
				LogUtil.d(TAG, Constants.userid + "用户，没有设备列表的缓存，直接加载!");
				// Code 303 with arg1 0 is the fresh first-page load in OnDoInBackground.
				APP.ShowWaitDlg(this, R.string.openning_ReloadData, 303, 0, false);
                progressHUD.show();
			} else {
				LogUtil.d(TAG, Constants.userid + "用户，有设备列表的缓存!");
				if (isrefresh) {
					msgRender(json, isrefresh);
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onClick(int id) {
		switch (id) {
		// Opens the search screen by class name; a failure to start it is ignored.
		case R.id.enevt_search:
			try {
				Intent intent = new Intent();
				intent.setClassName(context, "com.views.event.EventSearchActivity");
				context.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void OnClickedItem(XListAdapter parent, View item, int postion, Object obj) {

	}

	@Override
	protected void OnVisibility(int nVisibility) {
		super.OnVisibility(nVisibility);
		// 当fragmnet显示的时候执行的方法
		if (nVisibility == 0) {
			// Visibility 0 is View.VISIBLE; the first display loads all devices with no time
			// window.
			if (isFristVisibility) {
				Fun_Event._lastAlarmSid = "";
				freshEvent("", "", "");
			}else if(Constants.devNameIsChanged || _msgDateList.size()==0){//编辑设备返回以后需要重新获取
				Constants.devNameIsChanged = false;
				deviceList.clear();
				freshEvent("", "", Constants.devNameIsChangedSid);
			}
		}
	}

	/**
	 * Posts 1003 rather than loading directly, so filters are applied and data cleared in
	 * OnMessage on the message queue.
	 */
	private void freshEvent(String startTime, String endTime, String sid) {
		Bundle bdData = new Bundle();
		bdData.putString("startTime", startTime);
		bdData.putString("endTime", endTime);
		bdData.putString("sid", sid);

		android.os.Message msg = new android.os.Message();
		msg.setData(bdData);
		msg.what = 1003;
		APP.SendMsg(R.id.fun_event, msg);
	}

	/**
	 * Handler for message 1004: drops the time and device filters, clears data and cache, and
	 * reloads from the network.
	 */
	public void refreshAlarm() {
		// 将开始时间和结束时间和sid 赋空植：即可以刷新全部！
		statTime = "";
		endTime = "";
		sid = "";
		// 将数据清空
		_msgDateList.clear();
		_dataAndMsgMap.clear();
		clearRows();
		_cache.remove(Constants.userid + "_msgList");
		loadMsgList(true);
	}

	// 设备列表缓存与当前列表数量不一致时，重新生成设备选择菜单
	public void checkDevList() {
		try {
			String json = Fun_Cloud.instance.cache.getAsString(Constants.userid + "_devices");

			if (json != null&& !json.equals("{}")) {
				JSONArray devArray = JSON.parseArray(json);
				// Rebuilds only on a count mismatch, e.g. 3 cached devices against 2 picker
				// entries; a renamed device with the same count is handled by OnVisibility
				// clearing deviceList first.
				if(deviceList.size()==0 || devArray.size() != deviceList.size()){
					getDevList(devArray);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * Replaces deviceList from the device JSON array and resets the picker to index 0; an
	 * exception leaves whatever was added so far.
	 */
	public void getDevList(JSONArray array) {
		try {
			deviceList.clear();

			for (int i = 0; i < array.size(); i++) {
				 Device dev1 = JSON.toJavaObject((JSON) array.get(i), Device.class);
				BriefInfoBean b = new BriefInfoBean();

				b.setSid(dev1.getSid());
				b.setName(dev1.getDevname());
				b.setLogo(dev1.getLogo());
				// Offline devices get array size plus one, e.g. 4 for 3 devices, online ones 1,
				// and the alarm's device 0, so the three groups never share a value; other online
				// values leave the state unset.
				if (dev1.getOnline() == 0) {// 离线
					b.setState(array.size() + 1);
				} else if (dev1.getOnline() == 1) {
					b.setState(dev1.getOnline());
				}

				if (dev1.getSid().equals(_selectAlarmSid)) {
					b.setState(0);
				}
				deviceList.add(b);
			}
			// Uses BriefInfoBean's own ordering; names are copied only after this, keeping name
			// and device indexes aligned.
			Collections.sort(deviceList);

			//把之前的设备先清空
			deviceNameList.clear();
			for (BriefInfoBean bean : deviceList){
				deviceNameList.add(bean.name);
			}
			pwOptions.setPicker(deviceNameList);
			pwOptions.setSelectOptions(0);//默认第一个是
		} catch (Exception e) {

		}

	}

	// 消息列表的适配器
	class MsgListViewAdapter extends BaseAdapter {
		/**
		 * Last row view drawn for each date.
		 */
		HashMap<String, View> _htViewList = new HashMap<String, View>();
		/**
		 * getCount counts this copy while getView reads dates from _msgDateList, so both must hold
		 * the same dates whenever the list draws; clearRows and the 303 handler keep them in step.
		 */
		public List<String> _data = new ArrayList<>();
		/**
		 * One inner adapter per date, filled only when created, so rebinding a recycled row does
		 * not add messages twice.
		 */
		HashMap<String, MsgAdapter> imgListGridView = new HashMap<>();
		Context context;

		MsgListViewAdapter(Context context) {
			this.context = context;
		}

		public void clear() {
			_data.clear();
		}

		public void addItem(List<String> data) {
			_data.addAll(data);
		}

		/**
		 * Clearing the inner adapters here makes every date refill from _dataAndMsgMap on its next
		 * bind; returns the new row count.
		 */
		public int updateList(List<String> data) {// 刷新消息列表
			imgListGridView.clear();
			_data.clear();
			_data.addAll(data);
			notifyDataSetChanged();// 消息数据改变就刷新消息列表的适配器
			return _data.size();
		}

		public int getCount() {
			return _data.size();
		}

		public Object getItem(int index) {
			return _data.get(index);
		}

		public long getItemId(int id) {
			return id;
		}

		public String GetPositionDate(int nPosition) {

			// Reads the shared date list, not this adapter's copy.
			String strDate = _msgDateList.get(nPosition);
			return strDate;
		}

		/**
		 * Binds the date's messages to the row's inner list; a date missing from _dataAndMsgMap
		 * passes a null list to the new adapter.
		 */
		public void ShowDetailGridView(View convertView, String strDate, TextView txt) {
			try {
				ListView gridView = (ListView) convertView.findViewById(R.id.msg_listview);
				List<Message> imgList = null;// 新的数据源
				if (_dataAndMsgMap.containsKey(strDate)) {
					imgList = _dataAndMsgMap.get(strDate);
				}
				MsgAdapter gridViewAdapter;
				// A cached adapter is reused as is, so messages added for a date after its adapter
				// was made appear only after updateList clears the cache.
				if (imgListGridView.containsKey(strDate)) {
					gridViewAdapter = imgListGridView.get(strDate);
				} else {
					gridViewAdapter = new MsgAdapter(context, gridView);
					imgListGridView.put(strDate, gridViewAdapter);
					gridViewAdapter.addItem(imgList);
				}
				gridView.setAdapter(gridViewAdapter);
				final MsgAdapter localAdapter = gridViewAdapter;// 新的数据源给数据源适配器

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						final List<Message> localData = localAdapter.getItemData(arg2);
						// The detail screen opens only while the shared MsgAdapter._isOpenAlarm
						// flag is true; clearing it first makes further taps do nothing until it
						// is set again.
						if (MsgAdapter._isOpenAlarm) {
							MsgAdapter._isOpenAlarm = false;
							Intent intent = new Intent(context, NewMsgDetail2.class);
							intent.putExtra("position", arg2);//这一个是选中的item
							intent.putExtra("msgList", (Serializable) localData);
							context.startActivity(intent);
						}
					}
				});

			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
		}

		/**
		 * Draws one date row: the date as title and, unless a load-more is in progress, its inner
		 * message list.
		 */
		public View getView(int index, View arg1, ViewGroup arg2) {
			View convertView = arg1;
			try {
				// With no dates the row is returned as it came in, unfilled.
				if (_msgDateList.size() > 0) {
					String strDate = _msgDateList.get(index);

					// 加载消息列表
					if (convertView == null) {
						VideoHolder holder = new VideoHolder();
						convertView = LayoutInflater.from(context).inflate(R.layout.fun_event_listitem_layout, null);
					} else {
						VideoHolder tag = (VideoHolder) convertView.getTag();
					}
					TextView txt = (TextView) convertView.findViewById(R.id.msg_listite_title);
					txt.setVisibility(View.VISIBLE);
					txt.setText(strDate);
					if (!isOnLoad) {//刷新列表的时候，原来的不载入，只加入加载的！
						ShowDetailGridView(convertView, strDate, txt);
					}
					_htViewList.put(strDate, convertView);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
			return convertView;

		}

		// 消息列表的封装
		public class VideoHolder {

			ImageView iv;
			TextView title;
			TextView time;
			ImageView play_image;
		}
	}

	// 消息体
	List<String> _msgDateList = new ArrayList<>(); //用来显示那几天的集合 
	/**
	 * Date string to that day's messages, rebuilt by msgRender from all of msgList after each
	 * page.
	 */
	private HashMap<String, List<Message>> _dataAndMsgMap = new HashMap<String, List<Message>>();
	private String startTime = "";
	private int pageSize = 1;
	/**
	 * Sid of the device picked in the menu, empty for all devices; static, so every instance
	 * shares it.
	 */
	public static String _lastAlarmSid = "";// 报警消息的sid

	/**
	 * 0 asks for the first page, 1 for the next, passed as arg1 with code 303.
	 */
	int _direction = 0;// 增滕的方向
	/**
	 * Sid of the first kept message or the picked device; getDevList gives that device state 0.
	 */
	private String _selectAlarmSid = "";
	/**
	 * Set once an empty page after the first comes back; onLoad then stops asking for more.
	 */
	private boolean _isLast = false;
	/**
	 * Start of the search window; loadMsgData sends the window only when this is not empty.
	 */
	private String statTime = "";
	private String endTime = "";
	private String sid = "";
	byte[] buf = new byte[28];
	private OkHttpClient _mOkHttpClient;

	/** The list holds no more rows than the cleared dates can make. */
	private void clearRows() {
		// Callers clear _msgDateList first, so this leaves zero rows and drops the cached inner
		// adapters; before the first 303 message there is no adapter and nothing happens.
		if (_msgListViewAdapter != null) {
			_msgListViewAdapter.updateList(_msgDateList);
		}
	}

	/**
	 * Parses a page of messages, skips those without a picture or video, groups the rest by day,
	 * refreshes the picker and asks for a redraw with 303.
	 */
	private void msgRender(String json, boolean isrefresh) {
		// the lists are read by the list view on the main thread: they are filled there
		if (Looper.myLooper() != Looper.getMainLooper()) {
			_handler.post(new Runnable() {
				public void run() {
					msgRender(json, isrefresh);
				}
			});
			return;
		}
		try {
			// The literal "{}" counts as no messages, but the date grouping and redraw still run.
			if (!json.equals("{}")) {
				JSONArray array = JSON.parseArray(json);
				for (int i = 0; i < array.size(); i++) {
					Message msg = JSON.toJavaObject((JSON) array.get(i), Message.class);
					if (msg.evt_video == null) {
						continue;// no video field: as an empty one
					}
					if(msg.evt_picture == null  || msg.evt_picture.equals("")||msg.evt_picture.equals("NoSuchKey")||msg.evt_video.equals("")||msg.evt_video.equals("")){
						continue;//图片和视频为空时
					}
					// Only message 0 sets the selected sid, and only if it passed the checks
					// above; a picked device overrides it.
					if(i == 0){
						_selectAlarmSid = msg.uuid;
						if (!_lastAlarmSid.equals("")) {
							_selectAlarmSid = _lastAlarmSid;
						}
					}
					msgList.add(msg);
					// Text before the first space of evt_time is the day, so a time of the form
					// "day time" groups under "day".
					String strDate = msg.evt_time.split(" ")[0];
					_msgDateList.add(strDate);
				}
			}
			// The sorted result replaces the shared list, and its dates are the keys the map is
			// built from.
			_msgDateList = FileUtil.sortList(_msgDateList);
			for (int i = 0; i < _msgDateList.size(); i++) {
				String str = _msgDateList.get(i);
				List<Message> list = new ArrayList<>();
				for (int j = 0; j < msgList.size(); j++) {
					if (str.equals(msgList.get(j).evt_time.split(" ")[0])) {
						Message b = msgList.get(j); 
						list.add(b);
					}
				}
				_dataAndMsgMap.put(str, list);
			}
			// Runs here so the picker's device states can use the _selectAlarmSid just found.
			checkDevList();//消息列表的内容加载完后，来看看设备切换是否正确
			APP.SendMsg(R.id.fun_event, 303, 0);//加载消息完毕刷新UI
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * Runs in the background for code 303: fetches one page of messages, caches and renders it,
	 * and returns 0, -100 on a parse error, -101 on a non-200 reply, or -102 when past the last
	 * page.
	 */
	private int loadMsgData(PullToRefreshBase.Mode dur) {
		int nRet = 0;
		HashMap<String, String> params = new HashMap<String, String>();
		String userId = APP.GetSharedPreferences("Info_Login", "sid", "");
		params.put("userId", userId);
		params.put("pageSize", "10");
		// A window is sent only with a start time; an empty start means no time limit.
		if(!statTime.equals("")){
			params.put("startTime", statTime);
			params.put("endTime", endTime);
		}
		params.put("sid", sid);
		// "All" is sent as an empty sid, the same as no device filter.
		if(sid.equals("All")){
			params.put("sid", "");
		}
		// A fresh load sends no pageNo, leaving the page to the server's default.
		if (PullToRefreshBase.Mode.PULL_FROM_START == dur) {
			msgList.clear();
			_handler.post(msgList::clear);// and on the main thread, ahead of this load's page: an earlier load's page may still be on its way there
			_isLast = false;
			Log.d(TAG, "msgList clearing!!");
		} else if (PullToRefreshBase.Mode.PULL_FROM_END == dur) {
			pageNo++;
			params.put("pageNo", "" + pageNo);
		}
		// Once the last page was seen, a next-page load returns 0 without a request.
		if(_isLast && pageNo > 1){
			return nRet;
		}
		// Built only for logging; the request itself uses params.
		String msg = getMsgServerPath + "?userId=" + userId + "&sid=" + sid + "&pageSize=" + 1000 + "&pageNo=" + pageNo
				+ "&startTime=" + statTime + "&endTime=" + endTime;
		LogUtil.d(TAG, msg);
		JSONObject json = null;
		Map<String, Object> map = HttpURLConnectionTools.get(getMsgServerPath, params);
		Integer code = Integer.parseInt(map.get("code").toString());

		// Any non-200 code returns -101, which OnPostExecute shows as an error.
		if (code != 200) {
			return -101;
		} else {
			try {
				json = new JSONObject(map.get("data").toString());
				// An empty first page returns 0 and shows the no-data layout; an empty later page
				// sets _isLast and returns -102.
				if (json.optString("data").equals("[]") || json.optString("data").equals("")) {
					APP.SendMsg(R.id.fun_event, 303, 0);// an empty result redraws too, showing the no-data layout
					_isLast = pageNo > 1;// an empty page after the first: the last page was reached
					if (_isLast) return -102;
					return nRet;
				}

				String data = json.getString("data");
				// An expired session is only logged and returns 0, leaving the list as it was.
				if (("nologin").equals(data)) {
					LogUtil.d(TAG, "报警信息..session超时");
				} else {
					if(data.equals("[]") && pageNo > 1){
						nRet = -102;
						_isLast = true;
						APP.SendMsg(R.id.fun_event, 303, 0);//加载消息完毕刷新UI
						return nRet;
					}
					// Cached per user, so loadMsgList can render without a request while the key
					// exists.
					_cache.put(Constants.userid + "_msgList", data);
					msgRender(data, isrefresh);
				}

			} catch (Exception e) {
				nRet = -100;
				LogUtil.d(TAG, "/android/getMessage...error..json:" + String.valueOf(json) + "\n"
						+ ExceptionsOperator.getExceptionInfo(e));
			}
		}
		return nRet;
	}

	@Override
	public void OnMessage(android.os.Message msg) {
		try {
			switch (msg.what) {
			case 303:
				// The first 303 creates the adapter and attaches it to the list view that
				// loadMsgList looked up; later ones copy the current dates into it.
				if (_msgListViewAdapter == null) {
					_msgListViewAdapter = new MsgListViewAdapter(context);
					_msgListViewAdapter.addItem(_msgDateList);
					listViewMsg.setAdapter(_msgListViewAdapter);
				} else {
					isOnLoad = false;
					_msgListViewAdapter.updateList(_msgDateList);
				}
				// An empty date list swaps in the no-data layout.
				if(_msgDateList.size()==0){
					//显示没有数据 数据为空的布局！
					event_nodata_lay.setVisibility(View.VISIBLE);
					event_data_lay.setVisibility(View.GONE);
				}else{
					event_nodata_lay.setVisibility(View.GONE);
					event_data_lay.setVisibility(View.VISIBLE);
				}

				break;
			case 1001:
				progressHUD.show();
				APP.ShowWaitDlg(this, R.string.querying, 3, 0, 0, msg.obj, false);
				break;
			case 1002:
				_adpDvrs.selectIndex = msg.arg1;
				_adpDvrs.notifyDataSetChanged();
				break;
			case 1003: {// 切换设备，发出加载列表的消息
				//为了避免重新加载，给与一个标识
				if(isNoVisibility){
					isNoVisibility = false;
				}else {
					isFristVisibility = false;
				}

				// Applies the time window and sid from the bundle, then clears all shown data and
				// the cache so loadMsgList goes to the network.
				Bundle bdData = msg.getData();
				System.out.println(TAG + bdData.getString("startTime") + " -- " + bdData.getString("endTime") + " -- "
						+ bdData.getByte("sid"));
				statTime = bdData.getString("startTime");
				endTime = bdData.getString("endTime");
				sid = bdData.getString("sid");

				// 将数据清空
				_msgDateList.clear();
				_dataAndMsgMap.clear();
				clearRows();
				_cache.remove(Constants.userid + "_msgList");
				loadMsgList(true);
				break;
			}
			case 1004:
				refreshAlarm();
				break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	@SuppressLint("UseSparseArrays")
	public Object OnDoInBackground(int what, int arg1, int arg2, Object obj) {
		try {
			switch (what) {
			case 303: {
				PullToRefreshBase.Mode dur;
				// arg1 0 means a fresh first page; any other value loads the next page.
				if (arg1 == 0) {
					dur = PullToRefreshBase.Mode.PULL_FROM_START;
				} else {
					dur = PullToRefreshBase.Mode.PULL_FROM_END;
				}
				Integer nRet = loadMsgData(dur);
				return nRet;
			}
			default:
				break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		return -1;
	}

	/**
	 * For 303, a nonzero result is shown as a toast and on the dialog through SDK.GetErrorStr
	 * before the dialog is dismissed.
	 */
	public int OnPostExecute(int what, int arg1, int arg2, Object obj, Object ret) {
		switch (what) {
		case 303: 
			try {
				Integer mRet = (Integer) ret;
				if (mRet != 0) {
					APP.ShowToast(SDK.GetErrorStr(mRet));
					progressHUD.dismissWithFailure(SDK.GetErrorStr(mRet));
				}
				progressHUD.dismiss();
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
			break;
		}
		return 0;
	}
	@Override 
	public void onLoad() {
		try {
			// After the last page, load-more only reports -102 and stops the spinner.
			if (_isLast) {
				
				APP.ShowToast(SDK.GetErrorStr(-102));
				swipeLayout.setLoading(false);
			} else {
				// Load-more stays on the picked device, or all devices when none is picked.
				sid = _lastAlarmSid ;//传当前选中设备的sid！
				isOnLoad = true;
				isrefresh = true;
				_direction = 1;
				// The next-page load starts 2000 ms later, on the view's own queue.
				swipeLayout.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						progressHUD.show();
						APP.ShowWaitDlg(Fun_Event.this, R.string.openning_ReloadData, 303, _direction, false);
						swipeLayout.setLoading(false);
					}
				}, 2000);
			}
		} catch (Exception e) {
		}
	}
 
	@Override
	public void onRefresh() { 
		// 将开始时间和结束时间赋空
		statTime = "";
		endTime = "";
		sid = _lastAlarmSid ;//传当前选中设备的sid！
		// 将数据清空
		_msgDateList.clear();
		_dataAndMsgMap.clear();
		clearRows();
		isOnLoad = false;
		isrefresh = true;
		_direction = 0;
		progressHUD.show();
		APP.ShowWaitDlg(this, R.string.openning_ReloadData, 303, _direction, false); 
		// 2000 ms later the spinner and dialog are hidden and pageNo reset, whether or not the
		// load has finished.
		swipeLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);  
				progressHUD.dismiss();
				pageNo = 1;//防止上拉加载时，出错
			}
		}, 2000);
	}

	/**
	 * Device picker created in initView; its index also selects the entry in deviceList.
	 */
	OptionsPopupWindow pwOptions;
	/**
	 * Picker index restored each time the menu opens.
	 */
	private int popItemSelectOptions = 0;
	/**
	 * 默认搜索时间为当天零点到现在
	 */
	private void resetSearchTime() {

		// Start and end both use today's day string, so the window runs from midnight to the
		// present minute.
		String endYMD = EventSearchActivity.getTime(new Date());
		String endHMS = EventSearchActivity.getTimeHM(new Date());
		Constants.startYMD = endYMD;
		Constants.startHMS = "00:00:00";
		Constants.endYMD = endYMD;
		Constants.endHMS = endHMS;
	}

	//通过指定天前的时间 返回指定天前的那个时间的日期
	public static Date getDateBefore(Date d,int day){
		// Returns d moved back by day days, time of day kept; a negative count moves it forward.
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// Calendar is lenient by default, so a day-of-month of 2 minus 5 becomes -3 and rolls into
		// the previous month, to its 25th when that month has 28 days.
		now.set(Calendar.DATE,now.get(Calendar.DATE)-day);
		return now.getTime();
	}
}
