/*
 * Shows the logged-in user's alarm messages as a paged, pull-to-refresh list, and opens a clip
 * player when a message with a video is tapped. Each piece of work is started through
 * APP.ShowWaitDlg with a task code. OnDoInBackground makes the HTTP call, OnPostExecute acts on
 * its result, and a _loadMsgList message makes OnMessage build or update the MsgAdapter from
 * msgList. msgList is shared state: msgRender appends parsed items to it, and loadMsgData clears
 * it on a pull from the top. The static MsgAdapter._isOpenAlarm lets only one clip open run at a
 * time, and every failure path sets it back to true.
 */
package com.views;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.adapter.Message;
import com.adapter.MsgAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.basic.APP;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;

public class Fun_RealAlarm extends XViewBasic implements OnTaskListener{
	/**
	 * Points to the most recently constructed view, assigned at the end of the constructor.
	 */
	public static Fun_RealAlarm instance = null;
	private String TAG;
	/**
	 * Task codes passed to ShowWaitDlg and matched again in OnDoInBackground, OnPostExecute and
	 * OnMessage.
	 */
	private final int _GrantURL = 3;
	private final int _loadMsgList = 303;
	/**
	 * Rows handed to the adapter; msgRender appends to it and only a pull from the start clears
	 * it.
	 */
	List<Message> msgList = new ArrayList<Message>();
	ListView listViewMsg = null;
	MsgAdapter adapter = null;
	private PullToRefreshScrollView scrollView;
	/**
	 * Set once the listeners are wired and on every refresh pull; it gates rendering from the
	 * cache and calls to onRefreshComplete.
	 */
	public boolean isrefresh = false;
	int pageNo = 1;
	String getMsgServerPath = "";
	/**
	 * 0 means pull from start and 1 means pull from end; OnDoInBackground maps arg1 0 to
	 * PULL_FROM_START and any other value to PULL_FROM_END.
	 */
	int _direction = 0;
	public ACache _cache;
	Context context;
	@SuppressLint("SimpleDateFormat")
	public Fun_RealAlarm(Activity activity, int viewId, String title) {
		super(activity, viewId, title);
		TAG = "Fun_RealAlarm";
		
		this.context = activity;
		// The cache and the server path must be set before loadMsgList runs, because it reads
		// both.
		_cache = ACache.get(context);
		getMsgServerPath = Constants.hostUrl + "/android/getMessage";	
		this.loadMsgList();	
		instance = this;
	}
	public void loadMsgList(){
		try {
				// Listeners are attached only on the first call; later calls only reset paging and
				// reload.
				if(listViewMsg == null){
					listViewMsg = (ListView) findViewById(R.id.msg_list);					
					listViewMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {					
							
							// The gate is closed before the request so repeated taps do nothing
							// until a result or failure reopens it.
							if(MsgAdapter._isOpenAlarm){
								MsgAdapter._isOpenAlarm = false;
								Message alrmdata = adapter._data.get(position);
								// Only messages with a non-empty video path and a positive size go
								// on to the request; otherwise the gate is reopened at once.
								if (!alrmdata.evt_video.equals("") && alrmdata.evt_vsize > 0) {							
									Constants.devName = alrmdata.devicename;
									Constants.evt_vsize = alrmdata.evt_vsize;
									if(FileUtil.is180Device(alrmdata.model)){
										Constants.deviceType = -1;
									}else{
										Constants.deviceType = 0;
									}
									// the clip's link, then its player (OnPostExecute)
									APP.ShowWaitDlg(Fun_RealAlarm.this, R.string.querying, _GrantURL, alrmdata);
								}else{
									MsgAdapter._isOpenAlarm = true;
								}
							}
						}
					});
				    /**
				     * 上拉刷新控件初始化
				     */	
					scrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_msg);
					scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {	
				        @Override
				        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				        	Log.d(TAG, "refreshing...");
				        }

				    });	
					scrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {

						@Override
						public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state,
								PullToRefreshBase.Mode direction) {
							if (PullToRefreshBase.State.REFRESHING == state) {
								isrefresh = true;
								if(PullToRefreshBase.Mode.PULL_FROM_END == direction)
									_direction = 1;
								else if(PullToRefreshBase.Mode.PULL_FROM_START == direction)
									_direction = 0;
								// _direction travels as arg1, so a pull from the end becomes a
								// next-page request in OnDoInBackground.
								APP.ShowWaitDlg(Fun_RealAlarm.this, R.string.openning_ReloadData, _loadMsgList, _direction,false);
								
								if(adapter != null)
										adapter._flag = 0;
							}
						}
					});
					
					// Makes the cached list render on this first call, just below.
					this.isrefresh = true;
				}			
				pageNo = 1;
				// The cache key is per user. With no cache, a server load starts using the current
				// _direction, which is 0 on first use.
				if(_cache.getAsString(Constants.userid+"_msgList") == null){
					Log.d(TAG, "用户:"+Constants.userid+", 消息列表没有缓存!");
					APP.ShowWaitDlg(Fun_RealAlarm.this, R.string.openning_ReloadData, _loadMsgList, _direction,false);
				}else{
					Log.d(TAG, "用户:"+Constants.userid+", 消息列表有缓存，直接加载!!!!!");
					if(isrefresh)
						msgRender(_cache.getAsString(Constants.userid+"_msgList"), isrefresh);				
				}				
		} catch (Exception e) {
			Log.d(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}
	/**
	 * Parses a JSON array and appends one Message per element, so "[{..},{..}]" adds two rows.
	 * "{}" adds none, and a parse error is swallowed, keeping any rows added before it.
	 */
	private void msgRender(String tmpReslt, boolean isrefresh){
		try {
			if(!tmpReslt.equals("{}")){
				JSONArray arrary = JSON.parseArray(tmpReslt);
				for (int i = 0; i < arrary.size(); i++) {					
					JSON objList = (JSON) arrary.get(i);					
					Message message = JSON.toJavaObject(objList, Message.class);
					msgList.add(message);
				}
			}			
		} catch (Exception e) {			
		}
	}
	@Override
	protected void onClick(int id) {
		
	}
	
	@Override
	public void OnMessage(android.os.Message msg){
		switch (msg.what) {
		// Starts the clip-link request again with the message carried in msg.obj.
		case _GrantURL:	
			APP.ShowWaitDlg(Fun_RealAlarm.this, R.string.querying, _GrantURL, msg.obj);
			break;
		case _loadMsgList:		
			// On first use the adapter is created around msgList; after that it is given the list
			// again through updateList.
			if(adapter == null){
				adapter = new MsgAdapter(context, listViewMsg);
				adapter.addItem(msgList);
				listViewMsg.setAdapter(adapter);
			}
			else {
				adapter.updateList(msgList);
			}
				
	        break;
		default:
			break;
		}		
	}
	@Override
	protected void OnVisibility(int visibility){
		super.OnVisibility(visibility);
		// When the view is not visible, _flag is set to 1; the refresh listener sets it back to 0.
		if (android.view.View.VISIBLE != visibility && adapter != null)
			adapter._flag = 1;
	}
	/**
	 * Dropping the cache forces loadMsgList to queue a server load. The pull indicator is stopped
	 * straight away, without waiting for that load.
	 */
	public void refreshAlarm(){
		_cache.remove(Constants.userid+"_msgList");
		loadMsgList();		
		scrollView.onRefreshComplete();
    }
	/**
	 * Returns 0 on success, on an empty "data", on "nologin" and on an outer exception. Returns
	 * -100 if the response body cannot be read, -101 on a non-200 code, and -102 when a later page
	 * comes back empty.
	 */
	private int loadMsgData(PullToRefreshBase.Mode dur){
		int ret = 0;
		try {				
			HashMap<String, String> _params = new HashMap<String, String>();
			String userId = APP.GetSharedPreferences("Info_Login","sid", "");	
			_params.put("userId", userId);
			_params.put("pageSize", "10");
			// A pull from the start sends no pageNo. Each pull from the end increments pageNo
			// first, so the first load-more asks for page 2 and the next one for page 3.
			if(PullToRefreshBase.Mode.PULL_FROM_START == dur){
				msgList.clear();
				pageNo = 1;
				Log.d(TAG, "msgList clearing!!");
			}
			else if(PullToRefreshBase.Mode.PULL_FROM_END == dur){
				pageNo++;
				_params.put("pageNo", pageNo+"");
			}				
			Map<String, Object> data = HttpURLConnectionTools.post(getMsgServerPath, _params);
				
			if (Integer.parseInt(data.get("code").toString()) == 200) {		
				
				JSONObject object = new JSONObject(data.get("data").toString());
				
				try {
					if ( object.optString("data").equals("") ){
						return ret;
					}
					
					String tmpReslt = object.getString("data");
					
					 if("nologin".equals(tmpReslt)){
						 LogUtil.d(TAG, "报警信息..session超时");
						 return ret;
					}
					
					// An empty page beyond the first is reported without overwriting the cache. An
					// empty first page is cached and adds no rows.
					if (tmpReslt.equals("[]") && pageNo > 1) {					
						ret = -102;
						return ret;
					}
					// The cache holds only the latest page's raw array, not the accumulated list.
					_cache.put(Constants.userid+"_msgList", tmpReslt);
					msgRender(tmpReslt, isrefresh);				
				} catch (Exception e) {
					ret = -100;
					LogUtil.d(TAG, "/android/getMessage...error..json:" + object.toString() + "\n"
							+ ExceptionsOperator.getExceptionInfo(e));
				}
			} 
			else 
				ret = -101;
		} catch (Exception e) {
			LogUtil.d(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		return ret;
	}
	@SuppressLint("UseSparseArrays") @Override
	public Object OnDoInBackground(int what, int arg1, int arg2, Object obj) {
		try {
			switch (what) {
				case _loadMsgList:{
					PullToRefreshBase.Mode dur;
					if(arg1 == 0){
						dur = PullToRefreshBase.Mode.PULL_FROM_START;				
					}
					else{
						dur = PullToRefreshBase.Mode.PULL_FROM_END;
					}
					return loadMsgData(dur);
				}				
				case _GrantURL:
					Message alrmdata = (Message)obj;					
					HashMap<String, String> _params = new HashMap<String, String>();
					// The same timestamp is sent as a parameter and fed into the sign value.
					long timeStamp = System.currentTimeMillis();
					_params.put("ossUrl", alrmdata.evt_video);
					_params.put("apiKey", Constants.apikey);
					_params.put("userId", Constants.userid);
					_params.put("timeStamp", timeStamp + "");
					_params.put("sign", FileUtil.getParams("", timeStamp, alrmdata.evt_video, ""));
					Map<String, Object> data = HttpURLConnectionTools.get(Constants.hostUrl + "/rest/grantURL",
							_params);
					// buf is a field initialiser, so it already exists here; byte 3 of the decoded
					// uuid is stored as the manufacturer type.
					SDK.DecodeUuid(alrmdata.uuid, buf);
					Constants.evt_ManufacturerType = buf[3];
					return data;
				default:	
					break;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		// Returned on an exception or an unknown code; OnPostExecute's cast to Map then throws and
		// is handled there.
		return -1;
	}
	byte[] buf = new byte[28];
	@Override
	public int OnPostExecute(int what, int arg1, int arg2, Object obj, Object ret) {
		switch (what) {		
		case _GrantURL:
		try {
			Map<String, Object> data = (Map<String, Object>) ret;		
			if (Integer.parseInt(data.get("code").toString()) == 200) {
				try {
					JSONObject object;
					object = new JSONObject(data.get("data").toString());
					String urlString = object.getString("url");
					// A "NoSuchKey" url counts as a failure; any other url is stored in
					// Constants.evt_video for Fun_RecordPlay to read.
					if (urlString.equals("NoSuchKey")) {
						APP.ShowToast(SDK.GetErrorStr(-1));
						MsgAdapter._isOpenAlarm = true;
					} else {												
						Constants.evt_video = urlString;										
						Intent intent = new Intent(context, Fun_RecordPlay.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						context.startActivity(intent);
						LogUtil.d("MsgAdapter", "HttpURLConnectionTools  url.....");
					}
				} catch (JSONException e) {
					MsgAdapter._isOpenAlarm = true;
					LogUtil.d("MsgAdapter", ExceptionsOperator.getExceptionInfo(e));
					APP.ShowToast(SDK.GetErrorStr(-1));
				}
			} else {
				MsgAdapter._isOpenAlarm = true;
				APP.ShowToast(SDK.GetErrorStr(-1));
			}
		} catch (Exception e) {
			// the request failed in the background (-1, not a map)
			MsgAdapter._isOpenAlarm = true;
			APP.ShowToast(SDK.GetErrorStr(-1));
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
			break;
		case _loadMsgList:
			try {
				Integer mRet = (Integer)ret;
				// Any non-zero code from loadMsgData, such as -102, is shown through
				// SDK.GetErrorStr.
				if (mRet != 0){
					APP.ShowToast(SDK.GetErrorStr(mRet));
				}					
				// The pull indicator is stopped only when a refresh was marked as in progress.
				if (this.isrefresh){
					this.scrollView.onRefreshComplete();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
			}
			break;
		default:
			break;
		}
		return 0;
	}
}
