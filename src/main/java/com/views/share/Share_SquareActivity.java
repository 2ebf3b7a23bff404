/*
 * Lets the user publish a device's live stream to a shared square with a title, introduction,
 * address and end time, or withdraw an existing share. onCreate wires the views and starts an
 * asynchronous query of the current share state, which fills the form when a share is active. It
 * also builds three wheel pickers for choosing an end time within today and the next thirty days.
 * The pickers write into endDayPos, endHourPos and endMinutePos, the confirm button folds these
 * into selectTime, and the save button posts the form with a signature. A location broadcast
 * receiver, registered on each tap of the position icon, fills in the address.
 */
package com.views.share;

import P2P.SDK;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adapter.HttpUtil;
import com.basic.APP;
import com.bruce.pickerview.LoopListener;
import com.bruce.pickerview.LoopView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.DateUtil;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.Dlg_WaitForActivity;
import com.views.Main;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Share_SquareActivity extends Activity implements View.OnClickListener {
    private String TAG = Share_SquareActivity.class.getSimpleName();
    private Context context;
    private ImageView _ivShare;
    private Button _btnBack;
    private EditText _shareTitle;
    private EditText _shareMemo;
    private EditText _shareAddress;
    private ImageView _ivPosition;
    private LinearLayout _layoutContent;
    private TextView _shareSave;
    /**
     * Holds "edit" while the share switch is on, so saving submits the form, and "del" after
     * switching off, where saving only closes the screen.
     */
    private String acttype;
    public LoopView dayLoopViewEnd, hourLoopViewEnd, minuteLoopViewEnd;
    /**
     * endDateList holds full yyyy-MM-dd strings while endDayList holds only the day numbers shown
     * in the day picker; both are filled in one loop, so an index into one matches the other.
     */
    List<String> endDateList = new ArrayList<>();
    List<String> endDayList = new ArrayList<>();
    /**
     * endHourList and endMinuteList are today's restricted lists that start at the current time;
     * the lists ending in 2 hold every hour 00-23 and minute 00-59 for later days or later hours.
     */
    List<String> endHourList = new ArrayList<>();
    List<String> endMinuteList = new ArrayList<>();
    List<String> endHourList2 = new ArrayList<>();
    List<String> endMinuteList2 = new ArrayList<>();
    private TextView _endTime;
    private TextView _timeCancel;
    private TextView _endConfirm;
    private TextView _monthShow;
    private int _currentYear;                   //当前年份
    /**
     * endDayPos is an index into endDateList, but endHourPos and endMinutePos hold the chosen hour
     * and minute values parsed from list text, not picker indices; the initial 24 is overwritten
     * by getCurrentDate before any use.
     */
    private int endDayPos = 0;                  //结束日期选择下标
    private int endHourPos = 24;                //结束小时选择下标
    private int endMinutePos = 0;               //结束分钟选择下标
    /**
     * Never reassigned in this class, so every confirmed end time has seconds 00.
     */
    private int endSecondPos = 0;               //结束秒钟选择下标
    private String userId;
    private String deviceId;
    /**
     * Sent as the endtime parameter in yyyy-MM-dd HH:mm:ss form; it is set when the screen opens,
     * on cancel and on confirm.
     */
    private String selectTime = "";//结束时间
    /**
     * Fixed when the screen opens and sent unchanged as starttime.
     */
    private String startTime = "";   //开始时间
    private String _actionName = "";
    private Dlg_WaitForActivity _dlgWait = null;
    /**
     * Comes from the server's result flag; toggling the switch off only calls the cancel endpoint
     * when it is true.
     */
    private boolean _shareResult = false;
    private boolean _shareResTime = false;
    private boolean isShare;
    private FrameLayout top;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_to_square);
        BaseApplication.getInstance().addActivity(this);
        context = this;
        // The intent must carry extras, since getExtras returning null would throw here.
        userId = getIntent().getExtras().getString("userId");
        deviceId = getIntent().getExtras().getString("deviceId");
        isShare = getIntent().getExtras().getBoolean("isShare");
        top = findViewById(R.id.squaretips);
        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, top);

        _btnBack = findViewById(R.id.share_square_back);
        _btnBack.setOnClickListener(this);
        _ivShare = findViewById(R.id.iv_share);
        _ivShare.setOnClickListener(this);
        _layoutContent = findViewById(R.id.layout_content);
        _shareTitle = findViewById(R.id.share_title);
        _shareMemo = findViewById(R.id.share_memo);
        _shareAddress = findViewById(R.id.share_address);
        _shareSave = findViewById(R.id.share_save);
        _endTime = findViewById(R.id.end_time);

        _timeCancel = findViewById(R.id.tv_time_cancel);
        _endConfirm = findViewById(R.id.tv_time_confirm);
        _monthShow = findViewById(R.id.tv_time_month);
        _ivPosition = findViewById(R.id.iv_position);


        _shareSave.setOnClickListener(this);
        _timeCancel.setOnClickListener(this);
        _endConfirm.setOnClickListener(this);
        _ivPosition.setOnClickListener(this);
        acttype = "edit";
        _actionName = "/rest/shareLiveInfo";
        // The state query is asynchronous, so the switch and form keep their layout defaults until
        // the response arrives and may be overwritten then.
        getLiveStateInfo();
        startTime = DateUtil.getCurrentStringDate(DateUtil.DEFAULT_FORMAT);
        // _currentYear must be set before getMonthStr is first called, because it decides whether
        // the year appears in the label.
        _currentYear = DateUtil.getNowyear();
        _monthShow.setText(getMonthStr(startTime));
        // getCurrentDate must run before initTimeView: it sets endHourPos and endMinutePos to now,
        // which initPickerViews uses to cut today's hour and minute lists, and it fills the full
        // lists used for later days.
        getCurrentDate();
        initTimeView();

        // The dialog is created only here; openWait relies on it existing.
        if (_dlgWait == null) {
            _dlgWait = new Dlg_WaitForActivity(this, R.style.dialog);
            _dlgWait.setCancelable(true);
        }
    }

    /**
     * 获取显示的年月文字,非当前年份时带上年份
     */
    public String getMonthStr(String dateTime) {
        // Expects a string starting with yyyy-MM, and an empty string returns an empty label. If
        // the year differs from _currentYear, the first seven characters become yyyy年MM followed
        // by 月; otherwise only the two month digits followed by 月 are shown, such as 05月.
        String tempstr = "";

        if (!dateTime.equals("")) {
            int tempyear = Integer.parseInt(dateTime.substring(0, 4));

            if (tempyear != _currentYear) {
                //不是当前年份带上年份
                tempstr = dateTime.substring(0, 7).replace("-", "年");
                tempstr += "月";
            } else {
                tempstr = dateTime.substring(5, 7);
                tempstr += "月";
            }
        }
        return tempstr;
    }

    public void getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 0);
        // The current hour and minute become the lower bounds for today's pickers.
        endHourPos = cal.get(Calendar.HOUR_OF_DAY);
        endMinutePos = cal.get(Calendar.MINUTE);
        int year = cal.get(Calendar.YEAR); //获取年
        int month = cal.get(Calendar.MONTH) + 1; //获取月
        int day = cal.get(Calendar.DATE); //获取日
        String tem = year + "-" + format2LenStr(month) + "-" + format2LenStr(day) + " " + format2LenStr(endHourPos) + ":" + format2LenStr(endMinutePos);
        _endTime.setText(tem);
        // The initial end time is now with zero seconds, so saving without touching the pickers
        // ends the share at the moment the screen opened.
        selectTime = tem + ":" + "00";
        // These full lists are appended to without clearing, so this method is meant to run once
        // per screen; a second call would duplicate every entry.
        for (int i = 0; i < 24; i++) {
            endHourList2.add(format2LenStr(i));
        }
        for (int i = 0; i < 60; i++) {
            endMinuteList2.add(format2LenStr(i));
        }
    }

    /**
     * cancelTime calls this again, so each call replaces all three listeners and rebuilds today's
     * lists from the current endHourPos and endMinutePos.
     */
    private void initTimeView() {
        dayLoopViewEnd = findViewById(R.id.picker_day_end);
        hourLoopViewEnd = findViewById(R.id.picker_hour_end);
        minuteLoopViewEnd = findViewById(R.id.picker_minute_end);
        dayLoopViewEnd.setTextSize(25);
        hourLoopViewEnd.setTextSize(25);
        minuteLoopViewEnd.setTextSize(25);
        dayLoopViewEnd.setNotLoop();
        hourLoopViewEnd.setNotLoop();
        minuteLoopViewEnd.setNotLoop();
        dayLoopViewEnd.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                endDayPos = item;
                _monthShow.setText(getMonthStr(endDateList.get(endDayPos).toString()));
                // Index 0 is today, which must stay limited to times from now on, so the pickers
                // are reset to the current time; any later day gets the full 00-23 and 00-59 lists
                // through initNormalTime.
                if (endDayPos == 0) {
                    //选中第一项
                    //弹出的窗口显示当前时间,不能选择当前时间以前的时间
                    cancelTime();
                } else {
                    initNormalTime();
                }
            }
        });
        hourLoopViewEnd.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                // The hour value is read from the entry text: for today the list begins at the
                // current hour, so at hour 10 the index 5 gives 15.
                endHourPos = Integer.parseInt(endHourList.get(item));
                // Going back to the first hour, which is the current one, resets everything
                // through cancelTime, including the day, so only minutes after now can be picked
                // again.
                if (item == 0) {
                    //选中第一项
                    //弹出的窗口显示当前时间,不能选择当前时间以前的时间
                    cancelTime();
                } else {
                    // A later hour of today allows any minute, so the minute picker switches to
                    // the full list, gets a listener reading that list, and the minute is reset to
                    // 0 to match position 0.
                    endMinutePos = 0;
                    minuteLoopViewEnd.initLoopView(context);
                    minuteLoopViewEnd.setArrayList((ArrayList<String>) endMinuteList2);
                    minuteLoopViewEnd.setInitPosition(0);
                    minuteLoopViewEnd.setListener(new LoopListener() {
                        @Override
                        public void onItemSelect(int item) {
                            endMinutePos = Integer.parseInt(endMinuteList2.get(item));
                        }
                    });
                }
            }
        });
        minuteLoopViewEnd.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                // Reads today's restricted list, so it is valid only while that list is displayed;
                // other paths replace this listener when they swap lists.
                endMinutePos = Integer.parseInt(endMinuteList.get(item));
            }
        });
        initPickerViews();
    }

    /**
     * Used for days after today: both pickers get full lists positioned at 0, so endHourPos and
     * endMinutePos are reset to 0 to match what is shown, and new listeners read from the full
     * lists.
     */
    private void initNormalTime() {
        endHourPos = 0;
        endMinutePos = 0;
        hourLoopViewEnd.initLoopView(context);
        minuteLoopViewEnd.initLoopView(context);
        hourLoopViewEnd.setArrayList((ArrayList<String>) endHourList2);
        minuteLoopViewEnd.setArrayList((ArrayList<String>) endMinuteList2);
        hourLoopViewEnd.setInitPosition(0);
        minuteLoopViewEnd.setInitPosition(0);
        hourLoopViewEnd.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                endHourPos = Integer.parseInt(endHourList2.get(item));
            }
        });
        minuteLoopViewEnd.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                endMinutePos = Integer.parseInt(endMinuteList2.get(item));
            }
        });
    }

    private void initPickerViews() {
        // The four lists are always filled together, so checking endDateList is enough to know
        // that all of them need clearing before a rebuild.
        if (endDateList.size() > 0) {
            endDateList.clear();
            endDayList.clear();
            endHourList.clear();
            endMinuteList.clear();
        }
        //往后获取30天时间
        Date da;
        Date dq = DateUtil.getCurrentDate();
        // d runs from 0 to 30, giving today plus thirty following days, 31 entries in all; day
        // index 0 is always today.
        for (int d = 0; d < 31; d++) {
            da = DateUtil.getDateAddDays(dq, d);
            Calendar cal = Calendar.getInstance();
            cal.setTime(da);
            int year = cal.get(Calendar.YEAR); //获取年
            int month = cal.get(Calendar.MONTH) + 1; //获取月
            int day = cal.get(Calendar.DATE); //获取日
            String newDate = year + "-" + format2LenStr(month) + "-" + format2LenStr(day);
            endDateList.add(newDate);
            // Only the day number is displayed, which is why the day listener refreshes the month
            // label from endDateList on each selection.
            endDayList.add(format2LenStr(day));
        }
        for (int i = 0; i < 24; i++) {
            // Keeps hours from the current one through 23; at hour 22 the list is 22 and 23.
            if (i >= endHourPos) {
                endHourList.add(format2LenStr(i));
            }
        }
        for (int s = 0; s < 60; s++) {
            if (s >= endMinutePos) {
                // For today the minute list starts one past the current minute, so at minute 20
                // the first entry is "21". Listeners must parse the entry text and never use the
                // index as the minute.
                // minute 59 has no next minute in its hour
                if (s < 59)
                    endMinuteList.add(format2LenStr(s + 1));
            }
        }
        // Each picker starts at position 0, which stands for today, the current hour and the first
        // minute after now.
        dayLoopViewEnd.setArrayList((ArrayList<String>) endDayList);
        dayLoopViewEnd.setInitPosition(0);
        hourLoopViewEnd.setArrayList((ArrayList<String>) endHourList);
        hourLoopViewEnd.setInitPosition(0);
        minuteLoopViewEnd.setArrayList((ArrayList<String>) endMinuteList);
        minuteLoopViewEnd.setInitPosition(0);
    }

    /**
     * Pads to two digits: 7 gives 07 and 12 stays 12. Every date and time part goes through this,
     * so the strings keep a fixed layout.
     */
    public static String format2LenStr(int num) {
        return (num < 10) ? "0" + num : String.valueOf(num);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.iv_share:
                    // The switch state is kept in the view tag; any tag other than on, including
                    // no tag, turns the switch on.
                    String tag = (String) _ivShare.getTag();
                    if ("on".equals(tag)) {
                        _ivShare.setTag("off");
                        _ivShare.setImageResource(R.drawable.st_switch_off);
                        _layoutContent.setVisibility(View.GONE);
                        acttype = "del";
                        // The server cancel request is sent only if the state query reported an
                        // active share; otherwise switching off changes only the screen.
                        if (_shareResult) {
                            canceShareLive();
                        }
                    } else {
                        _ivShare.setTag("on");
                        _ivShare.setImageResource(R.drawable.st_switch_on);
                        _layoutContent.setVisibility(View.VISIBLE);
                        acttype = "edit";
                    }
                    break;
                case R.id.share_square_back:
                    finish();
                    break;
                case R.id.share_save:
                    String sharet_title = _shareTitle.getText().toString();
                    String address = _shareAddress.getText().toString();
                    // Title and address must be non-blank, while the introduction may be empty.
                    if (acttype.equals("edit")) {
                        if ("".equals(sharet_title.trim()) || sharet_title == null) {
                            APP.ShowToast(context.getString(R.string.title_tip));
                        } else if ("".equals(address.trim())) {
                            APP.ShowToast(context.getString(R.string.share_to_square_address_null));
                        } else {
                            submitShareInfo(sharet_title, address);
                        }
                    } else if (acttype.equals("del")) {
                        finish();
                    }
                    break;
                case R.id.iv_position:
                    openWait();
                    Main.Instance.startLocation();
                    // The receiver is registered on each tap and unregisters itself after the
                    // first broadcast, so one tap handles one location result.
                    registerReceiver(_receiver, _intentFilter);
                    break;
                case R.id.tv_time_cancel:
                    cancelTime();
                    break;
                case R.id.tv_time_confirm:
                    // Joins the selected date string with the hour and minute values: day index 2
                    // with hour 9 and minute 5 gives the date two days ahead followed by 09:05:00.
                    // The label shows the same value without seconds.
                    selectTime = endDateList.get(endDayPos) + " " + format2LenStr(endHourPos) + ":" + format2LenStr(endMinutePos) + ":" + format2LenStr(endSecondPos);
                    _endTime.setText(endDateList.get(endDayPos) + " " + format2LenStr(endHourPos) + ":" + format2LenStr(endMinutePos));
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    /**
     * Discards any picked or confirmed time: day goes back to today, hour and minute to now,
     * selectTime, label and month text are reset, and the pickers are rebuilt through
     * initTimeView.
     */
    private void cancelTime() {
        try {
            dayLoopViewEnd.initLoopView(context);
            hourLoopViewEnd.initLoopView(context);
            minuteLoopViewEnd.initLoopView(context);
            endDayPos = 0;
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 0);
            endHourPos = cal.get(Calendar.HOUR_OF_DAY);
            endMinutePos = cal.get(Calendar.MINUTE);
            int year = cal.get(Calendar.YEAR); //获取年
            int month = cal.get(Calendar.MONTH) + 1; //获取月
            int day = cal.get(Calendar.DATE); //获取日
            String temp = year + "-" + format2LenStr(month) + "-" + format2LenStr(day) + " " + format2LenStr(endHourPos) + ":" + format2LenStr(endMinutePos);
            selectTime = temp + ":" + "00";
            _endTime.setText(temp);
            _monthShow.setText(getMonthStr(temp));
            initTimeView();
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    /**
     * Sends the form through HttpURLConnectionTools.post and reads its result map directly, with
     * no callback.
     */
    public void submitShareInfo(String title, String address) {
        try {
            long timeStamp = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<>();
            String introduction = _shareMemo.getText().toString();
            params.put("did", deviceId);
            params.put("name", title);
            params.put("type", "0");
            params.put("introduction", introduction);
            params.put("starttime", startTime);
            params.put("endtime", selectTime);
            params.put("address", address);
            params.put("apiKey", Constants.apikey);
            params.put("userId", userId);
            params.put("timeStamp", timeStamp + "");
            // The signature takes the values sent as did, timeStamp, name, type, introduction,
            // starttime, endtime and address, in that order, with type passed as the number 0 to
            // match the "0" parameter.
            params.put("sign", FileUtil.getParamsSign(deviceId, timeStamp, title, 0, introduction, startTime, selectTime, address));
            Map<String, Object> map = HttpURLConnectionTools.post(Constants.hostUrl + _actionName, params);
            // The outer code is the request-level result in the map; anything but 200 shows a
            // connection error, and a missing code throws and is logged.
            if (Integer.parseInt(map.get("code").toString()) != 200) {
                APP.ShowToast(getText(R.string.Err_CONNET).toString());
            } else {
                // The body's own code decides success, and only 200 closes the screen; a null body
                // gives no feedback at all.
                if (map.get("data") != null) {
                    int code = new JSONObject(map.get("data").toString()).getInt("code");
                    if (code == 200) {
                        APP.ShowToast(getText(R.string.SUCCESS_Operation).toString());
                        finish();
                    } else {
                        APP.ShowToast(SDK.GetErrorStr(code));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    public void getLiveStateInfo() {
        try {
            long timeStamp = System.currentTimeMillis();
            RequestParams params = new RequestParams();
            params.put("did", deviceId);
            params.put("apiKey", Constants.apikey);
            params.put("userId", userId);
            params.put("timeStamp", timeStamp + "");
            // Signed with only the device id and timestamp, the other signing arguments left
            // empty.
            params.put("sign", FileUtil.getParams(deviceId, timeStamp, "", "", null, -1));
            HttpUtil.get(Constants.hostUrl + "/rest/getLiveStateInfo", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Responses with no code field are ignored without a message.
                        if (response.has("code")) {
                            int code = response.getInt("code");
                            if (code == 200) {
                                _shareResult = response.getBoolean("result");
                                // Both result and resTime must be true before the switch is shown
                                // on and the form filled; otherwise the switch keeps its layout
                                // state while _shareResult still records result.
                                if (_shareResult) {
                                    _shareResTime = response.getBoolean("resTime");
                                    if (_shareResTime) {
                                        _ivShare.setTag("on");
                                        _ivShare.setImageResource(R.drawable.st_switch_on);
                                        _layoutContent.setVisibility(View.VISIBLE);
                                        String str = response.getString("data");
                                        JSONObject json = new JSONObject(str);
                                        // An empty object means no stored details, so the fields
                                        // stay as they are; the string is parsed before this
                                        // check, so invalid JSON ends in the catch.
                                        if (!"{}".equals(str)) {
                                            _shareTitle.setText(json.getString("livename"));
                                            _shareMemo.setText(json.getString("introduction"));
                                            _shareAddress.setText(json.getString("address"));
                                        }
                                    }
                                }
                            } else {
                                APP.showToast(context, SDK.GetErrorStr(code));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (null != errorResponse) {
                        LogUtil.v(TAG, "error1:" + errorResponse.toString());
                    }
                    // Any failure shows a generic server error, whatever the status code.
                    APP.ShowToast(Share_SquareActivity.this.getString(R.string.E_SER_FAIL));
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    /**
     * Uses the same signing as the state query and only reports the outcome by toast, leaving the
     * switch and acttype as onClick already set them.
     */
    public void canceShareLive() {
        try {
            long timeStamp = System.currentTimeMillis();
            RequestParams params = new RequestParams();
            params.put("did", deviceId);
            params.put("apiKey", Constants.apikey);
            params.put("userId", userId);
            params.put("timeStamp", timeStamp + "");
            params.put("sign", FileUtil.getParams(deviceId, timeStamp, "", "", null, -1));
            HttpUtil.get(Constants.hostUrl + "/rest/canceShareLive", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.has("code")) {
                            int code = response.getInt("code");
                            if (code == 200) {
                                APP.ShowToast(getText(R.string.SUCCESS_Operation).toString());
                            } else {
                                APP.showToast(context, SDK.GetErrorStr(code));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (null != errorResponse) {
                        LogUtil.v(TAG, "error1:" + errorResponse.toString());
                    }
                    APP.ShowToast(Share_SquareActivity.this.getString(R.string.E_SER_FAIL));
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    //locate start
    IntentFilter _intentFilter = new IntentFilter("com.views.NewMainAddDev");
    /**
     * Handles broadcasts matching _intentFilter, whose location extra is a JSON string with an
     * address field that fills the address box.
     */
    BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means later broadcasts are ignored until the next tap registers
            // the receiver again.
            context.unregisterReceiver(this);
            String location = intent.getExtras().getString("location");
            try {
                // The wait dialog closes before parsing, so it goes away even when the JSON is
                // bad; location updates are stopped only after a successful parse.
                closeWait();
                String address = new JSONObject(location).getString("address");
                _shareAddress.setText(address);
                Main.Instance.stopLocation();
            } catch (JSONException ex) {
                LogUtil.d(TAG, "parse location :" + ex.getMessage());
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _dlgWait = null;
        _receiver = null;
        _intentFilter = null;
    }

    /**
     * Does nothing when the dialog is absent or hidden, so the receiver can call it without
     * checking.
     */
    public void closeWait() {
        if (_dlgWait != null && _dlgWait.isShowing()) {
            _dlgWait.dismiss();
        }
    }

    /**
     * Requires the dialog created in onCreate; it is shown first and its text set afterwards.
     */
    public void openWait() {
        _dlgWait.show();
        _dlgWait.UpdateText(getText(R.string.add_dev_dw).toString());
    }
}
