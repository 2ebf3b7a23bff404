/*
 * Lets the user pick a start date and time, an end date and time and one device, then hands these
 * to the event screen as a search. onCreate binds the views, fills the time fields from the static
 * Constants values saved by the last confirm, builds the device picker and the two time pickers,
 * then loads cached devices into the device picker. The flag field, set by each click before a
 * picker opens, tells the shared picker callbacks which text field to fill. Confirm writes the
 * fields back to Constants, sends message 1003 with the time range and device sid, and closes the
 * screen.
 */
package com.views.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.basic.APP;
import com.bean.BriefInfoBean;
import com.bean.Device;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.Fun_Cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class EventSearchActivity extends Activity implements View.OnClickListener{
	private final String TAG=EventSearchActivity.class.getSimpleName();
	private List<BriefInfoBean> deviceList=new ArrayList<BriefInfoBean>();
	private ArrayList<String> deviceNameList=new ArrayList<String>();
	
	RelativeLayout event_search_title_lay;
	ImageView nav_btn_back;
	TextView sear_startymd,sear_starthms,sear_endymd,sear_endhms,sear_device;
	
	LinearLayout sear_ll;
	Button sear_cancel,sear_confirm;
	RelativeLayout activity_search_event,sear_device_Lay;
	
	private TimePopupWindow pvStartHM;
	private TimePopupWindow pvStartYMD;
	OptionsPopupWindow pvNoLinkOptions;
	/**
	 * Chooses the target field for the shared time pickers: the date picker writes the start date
	 * on 2 and the end date on 3, the time picker writes the start time on 4 and the end time on
	 * 5; the initial 1 matches none of them.
	 */
	int flag=1;//2显示开始日期，3显示结束日期，4开始时间小时，5，结束时间小时
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fun_event_search);
		event_search_title_lay=(RelativeLayout) findViewById(R.id.event_search_title_lay);
		StatusBarUtil.darkMode(this);
    	StatusBarUtil.setPaddingSmart(this, event_search_title_lay);
		BaseApplication.getInstance().addActivity(this);
		nav_btn_back=(ImageView) findViewById(R.id.nav_btn_back);
		sear_startymd=(TextView) findViewById(R.id.sear_startymd);
		sear_starthms=(TextView) findViewById(R.id.sear_starthms);
		sear_endymd=(TextView) findViewById(R.id.sear_endymd);
		sear_endhms=(TextView) findViewById(R.id.sear_endhms);
		sear_device=(TextView) findViewById(R.id.sear_device);
		sear_ll=(LinearLayout) findViewById(R.id.sear_ll);
		sear_cancel=(Button) findViewById(R.id.sear_cancel);
		sear_confirm=(Button) findViewById(R.id.sear_confirm);
		activity_search_event=(RelativeLayout) findViewById(R.id.activity_search_event);
		sear_device_Lay=(RelativeLayout) findViewById(R.id.sear_device_Lay);
		nav_btn_back.setOnClickListener(this);
		sear_startymd.setOnClickListener(this);
		sear_starthms.setOnClickListener(this);
		sear_endymd.setOnClickListener(this);
		sear_endhms.setOnClickListener(this);
		sear_ll.setOnClickListener(this);
		sear_cancel.setOnClickListener(this);
		sear_confirm.setOnClickListener(this);
		activity_search_event.setOnClickListener(this);
		sear_device_Lay.setOnClickListener(this);
		setData();
		// Both picker builders run before getDevList because it calls setPicker on
		// pvNoLinkOptions; called first, that line would throw inside its catch, so the picker
		// would never get the names and the device label would stay blank.
		initPickerView();
		initTimePicker();
		getDevList();
	}
	/**
	 * 显示上次保存的搜索时间
	 */
	private void setData(){
			sear_startymd.setText(Constants.startYMD);
			sear_starthms.setText(Constants.startHMS);
			sear_endymd.setText(Constants.endYMD);
			sear_endhms.setText(Constants.endHMS);
	}
	/**
	 * Sid of the chosen device, sent with the search; stays empty if no device was loaded or
	 * picked.
	 */
	private String _devSid="";
	/**
	 * 获取设备列表
	 */
	public void getDevList(){
		// Reads the device array cached under the user id, builds one BriefInfoBean per device,
		// sorts them by the bean's own ordering and fills the name list in that same order, so a
		// picker index points at the same device in both lists. Any exception, such as a null
		// cache entry or an empty array making get(0) fail, is swallowed and leaves the label as
		// it was.
		try {
			deviceList.clear();
			String jsonDeviceStr=Fun_Cloud.instance.cache.getAsString(Constants.userid+"_devices");
			if (!jsonDeviceStr.equals("{}")) {
				JSONArray jsonArray = JSON.parseArray(jsonDeviceStr);
				for (int i = 0; i < jsonArray.size(); i++) {
					Device dev = JSON.toJavaObject((JSON) jsonArray.get(i),Device.class);
					BriefInfoBean b=new BriefInfoBean();
					b.setSid(dev.getSid());
					b.setName(dev.getDevname());
					// Offline devices get a state one above the device count, e.g. 4 when the
					// array holds 3; devices with online 1 get 1, and any other online value
					// leaves the state unset here.
					if (dev.getOnline()==0) {
						b.setState(jsonArray.size()+1);
					}else {
						if (dev.getOnline()==1) {
							b.setState(dev.getOnline());
						}
					}
					deviceList.add(b);
				}
			}
			Collections.sort(deviceList);//被排序的对象（BriefInfoBean）必须要实现接口Comparable接口
			deviceNameList.clear();
			for (BriefInfoBean infoBean:deviceList) {
				deviceNameList.add(infoBean.getName());
			}
			pvNoLinkOptions.setPicker(deviceNameList);
			// The first device after sorting is the default choice until the user picks another.
			_devSid=deviceList.get(0).getSid();
			sear_device.setText(deviceNameList.get(0));
		} catch (Exception e) {
		}
	}
	@Override
	public void onClick(View v) {
		Log.i("OnClick","OnClick");
		switch (v.getId()) {
		case R.id.nav_btn_back://标题返回
			finish();
			break;
		case R.id.sear_startymd://开始日期
			// Both date fields share pvStartYMD and both time fields share pvStartHM, so the flag
			// must be set before the picker is shown; every picker opens at the current time and
			// is anchored on sear_startymd.
			flag=2;
			if (pvStartYMD!=null) {
				pvStartYMD.showAtLocation(sear_startymd, Gravity.BOTTOM, 0, 0, new Date());
			}
			break;
		case R.id.sear_starthms://开始时间小时
			flag=4;
			if (pvStartHM!=null) {
				pvStartHM.showAtLocation(sear_startymd, Gravity.BOTTOM, 0, 0, new Date());
			}
			break;
		case R.id.sear_endymd: //结束日期
			flag=3;
			if (pvStartYMD!=null) {
				pvStartYMD.showAtLocation(sear_startymd, Gravity.BOTTOM, 0, 0, new Date());
			}
			break;
		case R.id.sear_endhms://结束时间小时
			flag=5;
			if (pvStartHM!=null) {
				pvStartHM.showAtLocation(sear_startymd, Gravity.BOTTOM, 0, 0, new Date());
			}
			break;
		case R.id.sear_device_Lay://点击选择设备
			if (pvNoLinkOptions!=null) {
				pvNoLinkOptions.showAtLocation(sear_startymd, Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.sear_cancel://取消
			finish();
		    overridePendingTransition(0, R.anim.activity_close);
			break;
		case R.id.sear_confirm://确定
            // Saving to Constants lets setData restore these values the next time the screen
            // opens.
            Constants.startYMD = sear_startymd.getText().toString();
            Constants.startHMS = sear_starthms.getText().toString();
            Constants.endYMD = sear_endymd.getText().toString();
            Constants.endHMS = sear_endhms.getText().toString();
            // Joins date and time with a space, e.g. "2018-05-01" and "08:00:00" give "2018-05-01
            // 08:00:00".
            String sTM = Constants.startYMD + " " + Constants.startHMS;
            String eTM = Constants.endYMD + " " + Constants.endHMS;
            Bundle bdData=new Bundle();
            bdData.putString("startTime", sTM);
            bdData.putString("endTime", eTM);
            bdData.putString("sid", _devSid);
            Fun_Event._lastAlarmSid = _devSid;// the next pages keep the device searched for
            Message msg=new Message();
            msg.setData(bdData);
            msg.what = 1003;//通知事件界面按条件搜索
            // Posts the bundle, keyed startTime, endTime and sid, with what 1003 to the target
            // identified by R.id.fun_event.
            APP.SendMsg(R.id.fun_event, msg);
            finish(); 
			break;
		default:
			break;
		}
	}
	/**
	 * 选择设备
	 */
	public void  initPickerView(){
		// 不联动的多级选项
				pvNoLinkOptions = new OptionsPopupWindow(this,18);
			    pvNoLinkOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
					
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						//返回的分别是三个级别的选中位置
						String message="deviceName:"+deviceNameList.get(options1);
						LogUtil.d(TAG, message);
						// options1 indexes deviceList directly, which works because deviceNameList
						// was built from deviceList in the same order. Picking a device updates
						// Fun_Event._lastAlarmSid right away, before confirm is pressed.
						BriefInfoBean deviceBean = deviceList.get(options1);
						_devSid = deviceBean.getSid();
						Fun_Event._lastAlarmSid = _devSid;
						sear_device.setText(deviceBean.getName());
					}
				});
		
	}
	public static String getTime(Date date) {//可根据需要自行截取数据显示
		// Builds a new formatter on each call and returns the date only, e.g. "2018-05-01".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(date);
	}
	public static String getTimeHM(Date date) {//可根据需要自行截取数据显示
		// Returns 24-hour time with seconds, e.g. "08:30:00"; the seconds come from the picked
		// Date.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		return simpleDateFormat.format(date);
	}
	/**
	 * 时间选择控件
	 */
	private void initTimePicker() {
		Calendar c=Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        startDate.set(2015,0,23);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2019, 11, 28);
        //pvStartYMD时间
        pvStartYMD = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY,18);
        pvStartYMD.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				// Runs for every date pick; any flag other than 2 or 3 drops the result.
				if (flag==2) {
					sear_startymd.setText(getTime(date));
				}else if (flag==3) {
					sear_endymd.setText(getTime(date));
				}
				
			}
		});
        pvStartHM=new TimePopupWindow(this,TimePopupWindow.Type.HOURS_MINS,18);
        pvStartHM.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
			
			@Override
			public void onTimeSelect(Date date) {
				// Runs for every time pick; any flag other than 4 or 5 drops the result.
				if(flag==4){
					sear_starthms.setText(getTimeHM(date));
				}else if (flag==5) {
					sear_endhms.setText(getTimeHM(date));
				}
			}
		});

    }
}
