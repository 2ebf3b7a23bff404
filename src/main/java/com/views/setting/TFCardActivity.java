/*
 * Shows and edits one device channel's SD-card recording schedule: two recording switches, a set
 * of weekdays and one daily time range. On create it sends two configManager.getConfig requests
 * through SDK.ExtCommandReq on a worker thread. Replies come back as broadcasts whose bundle id
 * selects the parser: 162 fills the switches, weekday buttons and wheels, and 191 reads snapshot
 * flags. A one-second timer closes the screen if the loading dialog is still up after ten ticks.
 * Saving rebuilds the TimeSection JSON by string concatenation from the wheels, weekday flags and
 * switch tags, then sends it with id 163 plus five RecordStoragePoint Local setConfig requests.
 */
package com.views.setting;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.APP;
import com.bruce.pickerview.LoopListener;
import com.bruce.pickerview.LoopView;
import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared through fields: parseTFJson sets weeks, selectTime, getStatus and stream, the
 * listeners and clicks update them, and the save branch of onClick reads them all.
 */
@SuppressLint("ResourceAsColor")
public class TFCardActivity extends Activity implements View.OnClickListener {

    private int[] status;// 未保存前的开关状态值
    /**
     * Raw integer from the first token of the first day's TimeSection entry; on save its bits
     * above the lowest three are kept and the switch bits are rewritten.
     */
    private int getStatus;
    /**
     * Local-storage flags: the Record ones are derived by setLocalSwitchs and sent on save, and
     * the SnapShot ones are filled by parseStoragePoint from the id 191 reply.
     */
    private boolean eventRecord;
    private boolean eventSnapShot;
    private boolean timingRecord;
    private boolean timingSnapShot;
    private boolean alarmRecord;
    private boolean alarmSnapShot;
    private boolean videoDetectRecord;
    private boolean videoDetectSnapShot;
    private boolean manualRecord;
    private boolean manualSnapShot;
    /**
     * Request bodies are built in onCreate once the channel is known; ids 162 and 191 are the
     * values the receiver matches replies against.
     */
    private String getTF = "";
    private String getStoragePoint = "";
    /**
     * One entry per day from the Record reply, each of the form "<flags> HH:MM:SS-HH:MM:SS".
     */
    private List<String> time;
    private TextView complete;
    /**
     * Index 0 holds the common switch and index 1 the alarm switch, matching the positions in
     * status and tStatus.
     */
    private ImageView[] ivs;
    private ImageView commonSwitch;
    private ImageView alarmSwitch;
    private ImageView iv_select;
    private FrameLayout tops;
    private TextView tvtitle;
    private ImageView ivBack;
    private TextView tvComplete;
    private ImageView iv_back;
    /**
     * Per-day enable flags, index 0 for Sunday through 6 for Saturday, in the same order as
     * btnWeek.
     */
    private int[] weeks = new int[7];
    /**
     * Daily range as "HH:MM:SS-HH:MM:SS"; initPickerViews splits it on '-' and ':' to place the
     * wheels, so that format must hold.
     */
    private String selectTime = "00:00:00-23:59:59";
    /**
     * Closing fragment: one more TimeSection array with first token 7 and zero ranges, then the
     * bracket closing the outer array, an empty options field and the braces for params and the
     * root object.
     */
    private String end2 = "[\"7 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\"]],\"options\":\"\"}}";
    /**
     * preStart + flags + " " + range + preEnd forms one day's array: the range in the first slot,
     * then five zero-range slots, with a trailing comma.
     */
    private String preStart = "[\"";
    private String preEnd = "\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\"],";
    /**
     * Appended after preStart + flags + " " for a disabled day, giving that day a zero-length
     * range in all six slots.
     */
    private String defStr = "00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\",\"0 00:00:00-00:00:00\"],";
    private Handler handler = new Handler();
    private ZProgressHUD progressDialog = null;
    private Button btn_sun;
    private Button btn_mon;
    private Button btn_tue;
    private Button btn_wed;
    private Button btn_thu;
    private Button btn_fri;
    private Button btn_sat;
    private List<Button> btnWeek = new ArrayList<Button>();
    List<String> startHourList = new ArrayList<String>();
    List<String> startMinuteList = new ArrayList<String>();
    List<String> endHourList = new ArrayList<String>();
    List<String> endMinuteList = new ArrayList<String>();
    public LoopView hourLoopViewStart;
    public LoopView minuteLoopViewStart;
    public LoopView hourLoopViewEnd;
    public LoopView minuteLoopViewEnd;
    /**
     * Wheel positions equal the hour and minute values because the lists start at 00; endHourPos
     * starts at 24 but initPickerViews overwrites it from selectTime.
     */
    private int startHourPos = 0;
    private int startMinutePos = 0;
    private int endHourPos = 24;
    private int endMinutePos = 0;
    /**
     * Seconds of the range end: set to 59 only when the end-hour wheel is moved to 24, otherwise
     * 0.
     */
    private int endSecondPos = 0;
    private RelativeLayout rl_tfcard_alarm;
    private View line_tfcard_alarm;
    private View view_line1;
    private View view_line2;
    /**
     * Timeout runnable reposted every second; progress counts its runs.
     */
    private Runnable mTimer;
    private int progress;
    private SettingItemTitle title;
    /**
     * Channel from the launching intent, default 0; stream is read from the Record reply and
     * echoed in multi-channel saves, falling back to 0 on a JSON error.
     */
    private int channel;
    private int stream;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_tf_card);
        tops = (FrameLayout) findViewById(R.id.tfcard_title);
        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, tops);

        ivBack = (ImageView) findViewById(R.id.tfcard_back);
        tvtitle = (TextView) findViewById(R.id.dev_name);
        tvComplete = (TextView) findViewById(R.id.tv_completes);
        ivBack.setOnClickListener(this);
        tvComplete.setOnClickListener(this);
        iv_select = (ImageView) findViewById(R.id.iv_select);
        iv_select.setOnClickListener(this);

        time = new ArrayList<String>();
        // Both arrays need their two slots before the Record reply arrives, since parseTFJson and
        // setSwitch index them.
        status = new int[2];
        ivs = new ImageView[2];

        title = (SettingItemTitle) findViewById(R.id.tfTitle);
        rl_tfcard_alarm = (RelativeLayout) findViewById(R.id.rl_tfcard_alarm);
        view_line1 = findViewById(R.id.view_line1);
        view_line2 = findViewById(R.id.view_line2);
        line_tfcard_alarm = findViewById(R.id.line_tfcard_alarm);
        if (getIntent() != null) {
            tvtitle.setText(getResources().getString(R.string.st_tf_info));
            // The channel is spliced straight into both request bodies as a bare number.
            channel = getIntent().getIntExtra("channel", 0);
            getTF = "{\"id\":162,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":" + channel + "," +
                    "\"name\":\"Record\"}}";
            getStoragePoint = "{\"id\":191,\"method\":\"configManager.getConfig\",\"params\":{\"channel\":" + channel
                    + " ," +
                    "\"name\":\"RecordStoragePoint\"}}";

        }

        // receiver and intentFilter are field initializers, so they exist by now; registration
        // comes before the request thread starts so replies broadcast under this action reach the
        // parsers, and onDestroy unregisters it.
        registerReceiver(receiver, intentFilter);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        commonSwitch = (ImageView) findViewById(R.id.iv_common);
        alarmSwitch = (ImageView) findViewById(R.id.iv_alarm);

        // This order fixes the bit each switch maps to on save: index 0 gets bit 0, index 1 gets
        // bits 1 and 2.
        ivs[0] = commonSwitch;
        ivs[1] = alarmSwitch;

        commonSwitch.setOnClickListener(this);
        alarmSwitch.setOnClickListener(this);

        // When cloud1 is false the alarm row is hidden, but alarmSwitch stays in ivs and its tag
        // is still read when saving.
        if (!SETMainActivity.cloud1) {
            view_line1.setVisibility(View.GONE);
            view_line2.setVisibility(View.GONE);
            rl_tfcard_alarm.setVisibility(View.GONE);
            line_tfcard_alarm.setVisibility(View.GONE);
        }

        complete = (TextView) findViewById(R.id.tv_complete);

        complete.setText(getResources().getString(R.string.set));
        complete.setVisibility(View.VISIBLE);

        // The dialog stays up until the id 162 reply is handled or the timer gives up after ten
        // seconds.
        progressDialog = ZProgressHUD.getInstance(this);
        progressDialog.setSpinnerType(2);
        progressDialog.setMessage("正在加载");
        progressDialog.show();

        // Both requests go out on a worker thread; their answers return asynchronously through the
        // receiver, and the call results are not used.
        new Thread(new Runnable() {

            @Override
            public void run() {

                SDK.ExtCommandReq(1, SETMainActivity.device.sid, getTF.getBytes(), getTF.getBytes().length);
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, getStoragePoint.getBytes(), getStoragePoint
                        .getBytes()
                        .length);

            }
        }).start();

        // Started after the requests so the ten-tick countdown covers the wait for the Record
        // reply.
        setTimer();

        BaseApplication.getInstance().addActivity(this);

    }

    // =====================初始化星期
    @SuppressLint("ResourceAsColor")
    private void initWeekView() {
        // Runs from parseTFJson after weeks is filled; the btn_ fields stay null until then, so
        // the weekday click handlers depend on this having run.
        btn_sun = (Button) findViewById(R.id.btn_sun);
        btn_mon = (Button) findViewById(R.id.btn_mon);
        btn_tue = (Button) findViewById(R.id.btn_tue);
        btn_wed = (Button) findViewById(R.id.btn_wed);
        btn_thu = (Button) findViewById(R.id.btn_thu);
        btn_fri = (Button) findViewById(R.id.btn_fri);
        btn_sat = (Button) findViewById(R.id.btn_sat);

        // Insertion order makes each list index equal the weeks index, Sunday first.
        btnWeek.add(btn_sun);
        btnWeek.add(btn_mon);
        btnWeek.add(btn_tue);
        btnWeek.add(btn_wed);
        btnWeek.add(btn_thu);
        btnWeek.add(btn_fri);
        btnWeek.add(btn_sat);

        // The "on"/"off" tag is the state the rest of the class reads; background and text color
        // only mirror it.
        for (int i = 0; i < weeks.length; i++) {
            Log.i("andy", "SETRepeatActivity=========chooseweek=======" + weeks[i]);
            if (weeks[i] == 0) {
                btnWeek.get(i).setTag("off");
                btnWeek.get(i).setBackgroundResource(R.drawable.shape_rec_number);
                btnWeek.get(i).setTextColor(getResources().getColor(R.color.black));
            } else {
                btnWeek.get(i).setTag("on");
                btnWeek.get(i).setBackgroundResource(R.drawable.shape_rec_number2);
                btnWeek.get(i).setTextColor(getResources().getColor(R.color.white));
            }

        }

        // Syncs the select-all icon, which turns on only when all seven flags are 1.
        checkAllWeeks();
    }

    public void clickSun(View v) {
        setRepeatImage(btn_sun, 0);// 点击图片设置重复日期
    }

    public void clickMon(View v) {
        setRepeatImage(btn_mon, 1);
    }

    public void clickTue(View v) {
        setRepeatImage(btn_tue, 2);
    }

    public void clickWed(View v) {
        setRepeatImage(btn_wed, 3);
    }

    public void clickThu(View v) {
        setRepeatImage(btn_thu, 4);
    }

    public void clickFri(View v) {
        setRepeatImage(btn_fri, 5);
    }

    public void clickSat(View v) {
        setRepeatImage(btn_sat, 6);
    }

    /**
     * Toggles one day: reads the button's tag, flips it, restyles the matching btnWeek entry,
     * writes 1 or 0 into weeks[key] and rechecks the select-all icon. key must match the button's
     * position in btnWeek.
     */
    public void setRepeatImage(Button btn, int key) {
        String state = (String) btn.getTag();

        if (state.equals("off")) {
            btn.setTag("on");
            btnWeek.get(key).setBackgroundResource(R.drawable.shape_rec_number2);
            btnWeek.get(key).setTextColor(getResources().getColor(R.color.white));
            weeks[key] = 1;
        } else {
            btn.setTag("off");
            btnWeek.get(key).setBackgroundResource(R.drawable.shape_rec_number);
            btnWeek.get(key).setTextColor(getResources().getColor(R.color.black));
            weeks[key] = 0;
        }
        checkAllWeeks();

    }

    /**
     * Counts tags equal to "on"; only a count of 7 marks iv_select on, so six of seven leaves it
     * off. Every button needs a tag here, which initWeekView sets on all seven.
     */
    private void checkAllWeeks() {
        int tag = 0;
        for (int i = 0; i < 7; i++) {
            if (btnWeek.get(i).getTag().equals("on")) {
                tag++;
            }
        }
        if (tag == 7) {
            iv_select.setImageResource(R.drawable.selected_blue);
            iv_select.setTag("on");
        } else {
            iv_select.setImageResource(R.drawable.select_not_blue);
            iv_select.setTag("off");
        }

    }
    // ================时间滚轮控制

    private void initTimeView() {

        // Wires the four wheels; positions chosen by scrolling go straight into the Pos fields
        // that the save branch formats.
        hourLoopViewStart = (LoopView) findViewById(R.id.picker_hour_start);
        minuteLoopViewStart = (LoopView) findViewById(R.id.picker_minute_start);
        hourLoopViewEnd = (LoopView) findViewById(R.id.picker_hour_end);
        minuteLoopViewEnd = (LoopView) findViewById(R.id.picker_minute_end);

        // 设置字体大小
        hourLoopViewStart.setTextSize(25);
        minuteLoopViewStart.setTextSize(25);
        hourLoopViewEnd.setTextSize(25);
        minuteLoopViewEnd.setTextSize(25);
        // 不循环
        hourLoopViewStart.setNotLoop();
        minuteLoopViewStart.setNotLoop();
        hourLoopViewEnd.setNotLoop();
        minuteLoopViewEnd.setNotLoop();

        // Single-entry minute list shown while the end hour is 24, so no minute past 24:00 can be
        // picked.
        final List<String> zeroList = new ArrayList<String>();
        zeroList.add("00");

        // 滚动监听
        hourLoopViewStart.setListener(new LoopListener() {

            @Override
            public void onItemSelect(int item) {
                startHourPos = item;

            }
        });

        // 是否根据用户滚动动态设置分钟，秒数
        hourLoopViewEnd.setListener(new LoopListener() {

            @Override
            public void onItemSelect(int item) {
                endHourPos = item;
                // Hour 24 stands for end of day and is stored as 23:59:59, so choosing it sends
                // "...-23:59:59". Any other hour restores the 60 minutes, resets the minute wheel
                // to 00 and clears the seconds.
                if (item == 24) {
                    minuteLoopViewEnd.setArrayList((ArrayList<String>) zeroList);
                    endHourPos = 23;
                    endMinutePos = 59;
                    endSecondPos = 59;

                } else {
                    minuteLoopViewEnd.setArrayList((ArrayList<String>) endMinuteList);
                    endMinutePos = 0;
                    endSecondPos = 0;
                    minuteLoopViewEnd.setInitPosition(0);

                }

            }
        });

        minuteLoopViewStart.setListener(new LoopListener() {

            @Override
            public void onItemSelect(int item) {
                startMinutePos = item;

            }
        });

        minuteLoopViewEnd.setListener(new LoopListener() {

            @Override
            public void onItemSelect(int item) {
                endMinutePos = item;

            }
        });

        initPickerViews(); // init hour and minute loop view

    }

    private void initPickerViews() {

        // Start hours run 00–23 and end hours 00–24; both minute lists run 00–59, so a position
        // equals its value.
        for (int i = 0; i < 24; i++) {// 根据需求到的小时和分钟添加小时和分钟的原始数据
            startHourList.add(format2LenStr(i));
        }

        for (int i = 0; i < 60; i++) {
            startMinuteList.add(format2LenStr(i));
        }

        for (int i = 0; i < 25; i++) {
            endHourList.add(format2LenStr(i));
        }

        for (int i = 0; i < 60; i++) {
            endMinuteList.add(format2LenStr(i));
        }
        // Positions come from selectTime, e.g. "08:30:00-17:45:00" gives start 8 and 30, end 17
        // and 45; seconds are not read here, so endSecondPos keeps its current value.
        startHourPos = Integer.parseInt((selectTime.split("-")[0].split(":")[0]));
        startMinutePos = Integer.parseInt((selectTime.split("-")[0].split(":")[1]));
        endHourPos = Integer.parseInt((selectTime.split("-")[1].split(":")[0]));
        endMinutePos = Integer.parseInt((selectTime.split("-")[1].split(":")[1]));
        hourLoopViewStart.setArrayList((ArrayList<String>) startHourList);
        hourLoopViewStart.setInitPosition(startHourPos);
        minuteLoopViewStart.setArrayList((ArrayList<String>) startMinuteList);
        minuteLoopViewStart.setInitPosition(startMinutePos);
        hourLoopViewEnd.setArrayList((ArrayList<String>) endHourList);
        hourLoopViewEnd.setInitPosition(endHourPos);
        minuteLoopViewEnd.setArrayList((ArrayList<String>) endMinuteList);
        minuteLoopViewEnd.setInitPosition(endMinutePos);

    }

    /**
     * Zero-pads to two digits for 0–99, e.g. 5 gives "05" and 12 gives "12".
     */
    public static String format2LenStr(int num) {
        return (num < 10) ? "0" + num : String.valueOf(num);
    }

    // ==========================================
    private int[] getSwitchStatus(String result) {

        // Keeps the low three bits, writes them in binary and parses that text back as a decimal
        // number before masking. Traces: 3 → "11" → 11, bits 0 and 1 set, both on; 1 → "1" →
        // common only; 2 → "10" → 10, alarm only; 4 → "100" → 100, both off.
        int tfInt = Integer.parseInt(result);
        int tfDex = tfInt & 0x07;
        String tfStrSwitch = Integer.toBinaryString(tfDex);
        int ttInt = Integer.parseInt(tfStrSwitch);

        int Int0 = ttInt & 0x01;
        int Int1 = ttInt & 0x02;

        status[0] = Int0 > 0 ? 1 : 0;// 设置开关（普通）Int0=0->关，Int0>0->开
        status[1] = Int1 > 0 ? 1 : 0;// 设置开关（动检报警）Int1=0->关，Int1>0->开

        Log.i("andy", "普通开关============" + status[0]);
        Log.i("andy", "动检开关============" + status[1]);

        // Fills and returns the shared status array rather than a new one.
        return status;
    }

    private void parseTFJson(String result) {

        try {
            // Expects params shaped like {"table":[{...,"TimeSection":[[...],...],"Stream":n}]};
            // only the first table object is read.
            JSONObject recordTF = new JSONObject(result);
            JSONArray recordtable = new JSONArray(recordTF.getString("table"));
            JSONObject recorddata = new JSONObject(recordtable.getString(0));
            JSONArray timeSection = new JSONArray(recorddata.getString("TimeSection"));

            // Each TimeSection element is itself an array; getString gives its JSON text, the
            // split keeps what precedes the first "," and substring(2) drops the leading [" so
            // only the first slot remains, e.g. ["1 08:00:00-17:00:00","0 ..."] gives 1
            // 08:00:00-17:00:00. The last element is not read; on save end2 supplies a fixed last
            // array.
            for (int i = 0; i < timeSection.length() - 1; i++) {
                time.add(timeSection.getString(i).split("\",\"")[0].substring(2));
                Log.i("andy", "获取tf卡配置 时间段选择====" + i + "===========" + time.get(i));
            }

            // The first day with a non-zero range sets the shared range and the loop stops; while
            // only zero ranges are seen the whole-day default stays.
            for (int i = 0; i < time.size(); i++) {// 遍历找出当前设备工作的时间段
                if (time.get(i).split(" ")[1].equals("00:00:00-00:00:00")) {
                    selectTime = "00:00:00-23:59:59";
                    startHourPos = 0;
                    endHourPos = 23;
                    startMinutePos = 0;
                    endMinutePos = 59;
                } else {
                    selectTime = time.get(i).split(" ")[1];
                    String[] startTime = selectTime.split("-")[0].split(":");
                    String[] endTime = selectTime.split("-")[1].split(":");
                    startHourPos = Integer.parseInt(startTime[0]);
                    endHourPos = Integer.parseInt(endTime[0]);
                    startMinutePos = Integer.parseInt(startTime[1]);
                    endMinutePos = Integer.parseInt(endTime[1]);
                    break;
                }
            }

            // A zero range marks the day off, so weeks[i] becomes 0; entries are matched to weeks
            // by index, Sunday first.
            for (int i = 0; i < time.size(); i++) {
                if (time.get(i).split(" ")[1].equals("00:00:00-00:00:00")) {// 当时间数组中对应星期的时间为0时,星期按钮为关
                    weeks[i] = 0;
                } else {
                    weeks[i] = 1;
                }
                Log.i("andy", "SETTFCardActivity=========GETchooseweek=======" + weeks[i]);
            }

            // The switch bits come only from the first day's flags token, e.g. "3 00:00:00-..."
            // gives getStatus 3.
            String strSwitch = time.get(0).split(" ")[0];
            getStatus = Integer.parseInt(strSwitch);
            status = getSwitchStatus(strSwitch);
            setSwitch(status);

            // The week and wheel views are built only here, after weeks and selectTime are set; if
            // parsing throws earlier they are never built.
            initWeekView();
            initTimeView();
            // Read last, so a missing Stream key leaves the views built but drops to the catch
            // with stream set to 0.
            stream = recorddata.getInt("Stream");

        } catch (JSONException e) {
            stream = 0;
            e.printStackTrace();

        }

    }

    /**
     * Applies status values to ivs by index, setting the "on"/"off" tag that onClick later reads
     * as the switch state.
     */
    private void setSwitch(int[] getSwitch) {
        for (int i = 0; i < getSwitch.length; i++) {
            if (getSwitch[i] == 0) {
                ivs[i].setTag("off");
                ivs[i].setImageResource(R.drawable.st_switch_off);
            } else {
                ivs[i].setTag("on");
                ivs[i].setImageResource(R.drawable.st_switch_on);
            }
            Log.i("andy",
                    "设置普通动检报警开关状态" + getSwitch[i]);
        }
    }

    @Override
    public void onClick(View v) {
        // Two back views both finish the screen; the switches only flip their tags here, and
        // nothing is sent until the save view is tapped.
        int id = v.getId();
        switch (id) {
            case R.id.tfcard_back:
                this.finish();
                break;
            case R.id.iv_common:
                setSwitchImg(commonSwitch);
                break;
            case R.id.iv_alarm:
                setSwitchImg(alarmSwitch);
                break;
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_completes:// 保存设置
                // Start seconds are always 00 and end seconds come from endSecondPos, e.g. wheels
                // at 8:30 and 24 give "08:30:00-23:59:59".
                selectTime = format2LenStr(startHourPos) + ":" + format2LenStr(startMinutePos) + ":" + "00" + "-"
                        + format2LenStr(endHourPos)
                        + ":" + format2LenStr(endMinutePos) + ":" + format2LenStr(endSecondPos);

                StringBuffer sb = new StringBuffer();
                int tStatus[] = new int[2];

                // Switch state is read from the view tags, so it reflects edits made since
                // loading.
                for (int i = 0; i < ivs.length; i++) {
                    if (ivs[i].getTag().equals("on")) {
                        tStatus[i] = 1;
                    } else {
                        tStatus[i] = 0;
                    }
                }

                // Clears the three switch bits of the loaded value and keeps the rest.
                int removeJust = getStatus & 0xFFFFFFF8;

                // Addition binds before |, so this is (6 × alarm + common) | kept bits: common
                // only gives 1, alarm only 6, both 7; with getStatus 9, kept bits are 8 and both
                // on gives 15.
                int all = tStatus[1] * 4 + tStatus[1] * 2 + tStatus[0] * 1 | removeJust;
                // An invalid range shows a toast and nothing is sent, neither the schedule nor the
                // storage flags.
                boolean resultTime = checkTime(selectTime);

                if (resultTime) {
                // With all = 7 and range 08:00:00-17:00:00 this is ["7 08:00:00-17:00:00", then
                // five "0 00:00:00-00:00:00" slots, then ], with a trailing comma.
                String recordString = preStart + all + " " + selectTime + preEnd;
                int channels = SETMainActivity.device.channels;
                // More than one channel sends the whole Record entry for this channel, echoing the
                // loaded stream; otherwise only Record[0].TimeSection of channel 0 is set.
                if (channels > 1) {
                    String stStart = "{\"id\":163,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"
                            + channel + ",\"name\":\"Record\",\"table\":[{" +
                            "\"HolidayEnable\":false,\"PreRecord\":5,\"Redundancy\":false,\"SnapShot" +
                            "\":false,\"Stream\":" + stream + ",\"TimeSection\":[";
                    sb.append(stStart);
                } else {
                    String startEnd = "{\"id\":163,\"method\":\"configManager.setConfig\",\"params\":{" +
                            "\"channel\":0," +
                            "\"name\":\"Record[0].TimeSection\",\"table\":[";
                    sb.append(startEnd);
                }

                // Writes seven day arrays, Sunday first; off days keep the same flags but a zero
                // range, which parseTFJson reads back as off.
                for (int i = 0; i < weeks.length; i++) {
                    if (weeks[i] == 0) {
                        sb.append(preStart + all + " " + defStr);// 当前星期关闭则时间段为 00:00:00-00:00:00
                    } else {
                        sb.append(recordString);
                    }
                }
                // end2 adds the last array and closes the outer arrays and objects.
                sb.append(end2);
                if (channels > 1) {
                    // the Record entry's object and the table array close after TimeSection
                    sb.insert(sb.lastIndexOf(",\"options\""), "}]");
                }
                Log.i("andygogogo", "发送TF卡设置请求的字符串==================" + sb);
                // Sent with id 163, whose reply the receiver answers with the success toast.
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, sb.toString().getBytes(), sb.toString()
                        .getBytes().length);

                // Must run before the five strings below are built, since they splice in the flags
                // it sets.
                setLocalSwitchs();// 根据开关设置本地录像存储标志
                // Each storage-point request writes one boolean as its table value; their ids 171
                // and 1711–1714 have no branch in the receiver, so replies to them are not acted
                // on.
                String setLocalByChannel1 = "{\"id\":171,\"method\":\"configManager.setConfig\",\"params\":" +
                        "{\"channel\":" + channel + "" +
                        ",\"name\":\"RecordStoragePoint[0].AlarmRecord.Local\",\"table\":" + alarmRecord + ","
                        + "\"result\":true"
                        + ",\"session\":905142025" +
                        "}}";
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, setLocalByChannel1.getBytes(), setLocalByChannel1
                        .getBytes().length);
                String setLocalByChannel2 = "{\"id\":1711,\"method\":\"configManager.setConfig\"," +
                        "\"params\":{\"channel\":" + channel + ",\"name\":\"RecordStoragePoint[0].EventRecord" +
                        ".Local\"," +
                        "\"table\":" + eventRecord + ",\"result\":true" +
                        ",\"session\":905142025}}";
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, setLocalByChannel2.getBytes(), setLocalByChannel2
                        .getBytes().length);
                String setLocalByChannel3 = "{\"id\":1712,\"method\":\"configManager.setConfig\",\"params\":{" +
                        "\"channel\":" + channel + ",\"name\":\"RecordStoragePoint[0].ManualRecord.Local\"," +
                        "\"table\":" + manualRecord + ",\"result\":true,\"session\":905142025}}";
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, setLocalByChannel3.getBytes(), setLocalByChannel3
                        .getBytes().length);
                String setLocalByChannel4 = "{\"id\":1713,\"method\":\"configManager.setConfig\",\"params\"" +
                        ":{\"channel\":" + channel + "" +
                        ",\"name\":\"RecordStoragePoint[0].TimingRecord.Local\",\"table\":" + timingRecord +
                        ",\"result\":true" +
                        ",\"session\":905142025}}";
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, setLocalByChannel4.getBytes(), setLocalByChannel4
                        .getBytes().length);
                String setLocalByChannel5 = "{\"id\":1714,\"method\":\"configManager.setConfig\",\"params\":{" +
                        "\"channel\":" + channel + ",\"name\":\"RecordStoragePoint[0].VideoDetectRecord.Local\"," +
                        "\"table\":" + videoDetectRecord + ",\"result\":true,\"session\":905142025}}";
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, setLocalByChannel5.getBytes(), setLocalByChannel5
                        .getBytes().length);
                }

                break;
            case R.id.iv_select:
                // Toggles every weekday together and keeps the icon's tag in step with weeks.
                if (iv_select.getTag().equals("on")) {
                    iv_select.setImageResource(R.drawable.select_not_blue);
                    iv_select.setTag("off");
                    setAllWeek(false);
                } else {
                    iv_select.setImageResource(R.drawable.selected_blue);
                    iv_select.setTag("on");
                    setAllWeek(true);
                }
                break;
            default:
                break;
        }

    }

    @SuppressLint("NewApi")
    protected void parseStoragePoint(String result) {

        // Reads each table object's SnapShot Local booleans; a key absent from an object leaves
        // its field unchanged, and a later object overrides an earlier one. A null result is
        // ignored, and any exception is printed and ends parsing.
        try {
            if (result != null) {
                JSONObject recordTF = new JSONObject(result);
                JSONArray recordtable = recordTF.getJSONArray("table");

                for (int i = 0; i < recordtable.length(); i++) {
                    JSONObject recorddata = new JSONObject();
                    recorddata = (JSONObject) recordtable.get(i);

                    if (recorddata.has("AlarmSnapShot")) {
                        JSONObject junAlarm = new JSONObject(recorddata.getString("AlarmSnapShot"));
                        alarmSnapShot = junAlarm.getBoolean("Local");
                    }

                    if (recorddata.has("EventSnapShot")) {
                        JSONObject junEvent = new JSONObject(recorddata.getString("EventSnapShot"));
                        eventSnapShot = junEvent.getBoolean("Local");
                    }

                    if (recorddata.has("ManualSnapShot")) {
                        JSONObject junManual = new JSONObject(recorddata.getString("ManualSnapShot"));
                        manualSnapShot = junManual.getBoolean("Local");
                    }

                    if (recorddata.has("TimingSnapShot")) {
                        JSONObject junTiming = new JSONObject(recorddata.getString("TimingSnapShot"));
                        timingSnapShot = junTiming.getBoolean("Local");
                    }

                    if (recorddata.has("VideoDetectSnapShot")) {
                        JSONObject junVideo = new JSONObject(recorddata.getString("VideoDetectSnapShot"));
                        videoDetectSnapShot = junVideo.getBoolean("Local");
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the two switches onto five record flags: common sets timing, alarm sets alarm and
     * video-detect, and event and manual are on when either switch is. Alarm only gives timing
     * false and the other four true.
     */
    public void setLocalSwitchs() {

        if (commonSwitch.getTag().equals("on")) {
            timingRecord = true;
        } else {
            timingRecord = false;
        }

        if (alarmSwitch.getTag().equals("on")) {
            alarmRecord = true;
            videoDetectRecord = true;
        } else {
            alarmRecord = false;
            videoDetectRecord = false;
        }

        if (timingRecord || alarmRecord) {
            eventRecord = true;
            manualRecord = true;
        } else {
            eventRecord = false;
            manualRecord = false;
        }

    }

    /**
     * Accepts only a start strictly before the end, comparing hour, then minute, then second; an
     * equal start and end such as 08:00:00-08:00:00 is rejected too. Each rejection shows the same
     * toast through APP.GetMainActivity(), and the caller then sends nothing.
     */
    private boolean checkTime(String selectTime) {

        boolean result = true;
        String startTime = selectTime.split("-")[0];
        String endTime = selectTime.split("-")[1];

        String[] mStartTime = startTime.split(":");
        String[] mEndTime = endTime.split(":");
        int mStartHour = Integer.parseInt(mStartTime[0]);
        int mEndHour = Integer.parseInt(mEndTime[0]);

        int mStartMin = Integer.parseInt(mStartTime[1]);
        int mEndMin = Integer.parseInt(mEndTime[1]);
        int mStartSec = Integer.parseInt(mStartTime[2]);
        int mEndSec = Integer.parseInt(mEndTime[2]);

        if (mStartHour > mEndHour) {
            Toast.makeText(APP.GetMainActivity(), getResources().getString(R.string.st_repeat_prompt), 0).show();
            result = false;
        } else if (mStartHour == mEndHour) {
            if (mStartMin > mEndMin) {
                Toast.makeText(APP.GetMainActivity(), getResources().getString(R.string.st_repeat_prompt), 0).show();
                result = false;
            } else if (mStartMin == mEndMin) {
                if (mStartSec > mEndSec) {
                    Toast.makeText(APP.GetMainActivity(), getResources().getString(R.string.st_repeat_prompt), 0)
                            .show();
                    result = false;
                } else if (mStartSec == mEndSec) {
                    Toast.makeText(APP.GetMainActivity(), getResources().getString(R.string.st_repeat_prompt), 0)
                            .show();
                    result = false;
                }
            }

        }
        return result;

    }

    /**
     * Same tags, styling and weeks values as initWeekView uses, applied to all seven days at once.
     */
    private void setAllWeek(boolean isOpen) {
        if (isOpen) {
            for (int i = 0; i < weeks.length; i++) {
                btnWeek.get(i).setTag("on");
                btnWeek.get(i).setBackgroundResource(R.drawable.shape_rec_number2);
                btnWeek.get(i).setTextColor(getResources().getColor(R.color.white));
                weeks[i] = 1;
            }

        } else {
            for (int i = 0; i < weeks.length; i++) {
                btnWeek.get(i).setTag("off");
                btnWeek.get(i).setBackgroundResource(R.drawable.shape_rec_number);
                btnWeek.get(i).setTextColor(getResources().getColor(R.color.black));
                weeks[i] = 0;
            }
        }

    }

    /**
     * 普通录像，动检报警 按钮切换方法
     *
     * @param iv 被切换的开关图片
     */
    public void setSwitchImg(ImageView iv) {
        // A null tag counts as off, so the first tap before any reply turns the switch on.
        if (iv.getTag() != null && iv.getTag().equals("on")) {
            iv.setTag("off");
            iv.setImageResource(R.drawable.st_switch_off);
        } else {
            iv.setTag("on");
            iv.setImageResource(R.drawable.st_switch_on);
        }
    }

    // 广播接收者

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent arg) {
            // Replies carry the request id and the raw params string in a "data" bundle;
            // registered without a scheduler, onReceive runs on the main thread, which parseTFJson
            // needs for its view updates.
            Bundle bundle = arg.getBundleExtra("data");
            int id = bundle.getInt("id");
            String result = bundle.getString("params");

            if (id == 191) {

                parseStoragePoint(result);
            }

            // The dialog is closed even if parseTFJson hit a JSON error, so the timeout check then
            // finds it gone and leaves the screen open.
            if (id == 162) {

                parseTFJson(result);

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            } else if (id == 163) {

                Toast.makeText(TFCardActivity.this, getResources().getString(R.string.set_success),
                        Toast.LENGTH_SHORT)
                        .show();
            }

        }
    };

    // 广播过滤器
    IntentFilter intentFilter = new IntentFilter("com.views.setting.TFCardActivity");

    @Override
    protected void onDestroy() {
        // removeCallbacks drops a pending run, and nulling handler keeps a run already executing
        // from reposting, since the timer checks handler before posting again.
        unregisterReceiver(receiver);
        handler.removeCallbacks(mTimer);
        handler = null;
        mTimer = null;
        super.onDestroy();
    }

    private void setTimer() {
        try {
            // Runs on the main looper every second; on the tenth run, about ten seconds in, it
            // finishes the screen with an overtime toast only if the loading dialog is still
            // showing. After that it keeps counting and reposting with no further effect until
            // onDestroy.
            mTimer = new Runnable() {

                @Override
                public void run() {
                    progress++;
                    if (progress == 10) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    Toast.makeText(TFCardActivity.this,
                                            getResources()
                                                    .getString(R.string.st_overtime),
                                            Toast.LENGTH_SHORT).show();
                                    TFCardActivity.this.finish();
                                }
                            }
                        });
                    }
                    if (handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            // The first run is scheduled one second out; the catch only logs.
            handler.postDelayed(mTimer, 1000);
        } catch (Exception e) {
            LogUtil.e("TFCardActivity", ExceptionsOperator.getExceptionInfo(e));
        }
    }
}
