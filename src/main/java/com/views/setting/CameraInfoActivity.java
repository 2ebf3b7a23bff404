/*
 * Shows a camera's details on one screen. Model, firmware version and MAC come from an HTTP
 * request to the server. IP address, Wi-Fi SSID, link quality and storage card usage come from
 * JSON commands sent with SDK.ExtCommandReq, whose replies arrive as broadcasts that the receiver
 * dispatches by the numeric id in each request. Card usage is a chain of replies: 173 yields a
 * device pointer, 174 a mount path, 175 a directory pointer, and 176/177 the total and free sizes.
 * onCreate reads per-device flags, fires the requests, shows a progress dialog and starts a
 * one-second timer that closes the screen if the dialog is still up after 15 ticks.
 */
package com.views.setting;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.HttpUtil;
import com.basic.APP;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.tools.ZProgressHUD;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraInfoActivity extends Activity {

    private Button btnBack;
    private TextView tv_wifi, tv_wifi_stat, tv_refresh_wifi, tv_ca_model, tv_ca_version, tv_ca_ip, tv_ca_mac, tv_tfcard,tv_net;

    private RelativeLayout rl_wifi, rl_wifi_stat;
    private View line_wifi, line_wifi_stat;

    /**
     * Total and free card bytes from replies 176 and 177; the 177 branch displays sum - emp over
     * sum, so it relies on 176 having been handled first.
     */
    private long sum, emp;
    /**
     * Number of one-second timer ticks since setTimer; the timeout acts when it reaches exactly
     * 15.
     */
    private int progress;
    private SharedPreferences _preferences;
    private String ssid = "";
    private String ipAddress = "";

    /**
     * Loaded together with noCard, localStore and storagePathName from the device's own preference
     * file in onCreate, and read only by getOtherDatas.
     */
    private boolean HIDEWIFI = false;
    private Handler handler = new Handler();

    private boolean localStore;
    private boolean noCard;

    private ZProgressHUD progressDialog = null;

    /**
     * The id 161 is what the receiver matches to route the reply into parseSSIDJson.
     */
    private final String getSSID = "{\"id\":161,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"WLan\"}}";

    private String storagePathName;

    /**
     * Reply id 181 is handled for every channel count, unlike the other ids, which are only
     * handled for single-channel devices.
     */
    private final String getIP = "{\"id\":181,\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"Network\"}}";
    /**
     * Set when the card is not supported, because no card-size reply will then dismiss the dialog,
     * so the IP reply (181) does it instead.
     */
    private boolean hideDialog = false;

    private FrameLayout tops;

    /**
     * Interface name taken from the Network reply; it is the key used to look up both the IP and
     * the WLan entry, so parseSSIDJson only finds the SSID once parseIPJson has set it.
     */
    String defaultAdapter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_camera_info);
        // Registered before any command is sent so that no reply broadcast is missed; onDestroy
        // unregisters it.
        registerReceiver(receiver, intentFilter);

        tops = (FrameLayout) findViewById(R.id.camera_title);
        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, tops);

        btnBack = (Button) findViewById(R.id.btn_back_language);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The file name is the device sid plus " SETTING", so each camera keeps its own flags.
        _preferences = getSharedPreferences(SETMainActivity.device.sid + " SETTING", MODE_PRIVATE);
        HIDEWIFI = _preferences.getBoolean("HIDEWIFI", false);
        noCard = _preferences.getBoolean("noCard", false);
        localStore = _preferences.getBoolean("localStore", false);
        storagePathName = _preferences.getString("storagePathName","");
        // Views must be bound before the requests below, because replies write straight into them.
        initView();

        progressDialog = ZProgressHUD.getInstance(this);
        progressDialog.setSpinnerType(2);
        progressDialog.setMessage(getResources().getString(R.string.st_receive_data));
        // Runs independently of the dialog; its result only fills model, version and MAC and never
        // dismisses the progress dialog.
        setCameraInfo(SETMainActivity.device.sid);
        progressDialog.show();
        getOtherDatas();
        setTimer();
        BaseApplication.getInstance().addActivity(this);
    }

    private void getOtherDatas() {


        // Single-channel devices get Wi-Fi and card queries; any other channel count only asks for
        // the IP, and the 181 branch then hides the Wi-Fi rows.
        if (SETMainActivity.device.channels == 1) {
            if (HIDEWIFI) {
                hideWifi();
            }
            if (noCard) {
                tv_tfcard.setText(getResources().getString(R.string.st_no_card));
            } else {
                // Starts the card chain: the 173 reply carries a storage device pointer in its
                // result, which the receiver feeds into the next request.
                String getC2 = "{\"method\":\"storage.getDevice\",\"params\":{\"name\":\"" + storagePathName + "\"},\"id\":173}";
                SDK.ExtCommandReq(1, SETMainActivity.device.sid, getC2.getBytes(), getC2.getBytes().length);
            }
            // Checked after noCard, so when local storage is unsupported this text replaces the
            // one set above, and hideDialog lets the IP reply close the dialog.
            if (!localStore) {
                tv_tfcard.setText(getResources().getString(R.string.st_not_support_card));
                hideDialog = true;
            }

            // The worker thread prepares a Looper, sends the IP request before the SSID request,
            // and then stays in Looper.loop.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare();
                    SDK.ExtCommandReq(1, SETMainActivity.device.sid, getIP.getBytes(), getIP.getBytes().length);
                    SDK.ExtCommandReq(1, SETMainActivity.device.sid, getSSID.getBytes(), getSSID.getBytes().length);
                    Looper.loop();
                }
            }).start();

        } else {


            new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare();
                    SDK.ExtCommandReq(1, SETMainActivity.device.sid, getIP.getBytes(), getIP.getBytes().length);
                    Looper.loop();
                }
            }).start();

        }
    }

    private void initView() {
        tv_wifi = (TextView) findViewById(R.id.tv_wifi);
        tv_wifi_stat = (TextView) findViewById(R.id.tv_wifi_stat);
        tv_refresh_wifi = (TextView) findViewById(R.id.tv_refresh_wifi);

        tv_ca_model = (TextView) findViewById(R.id.tv_ca_model);
        tv_ca_version = (TextView) findViewById(R.id.tv_ca_version);
        tv_ca_ip = (TextView) findViewById(R.id.tv_ca_ip);
        tv_ca_mac = (TextView) findViewById(R.id.tv_ca_mac);
        tv_tfcard = (TextView) findViewById(R.id.tv_tfcard);
        rl_wifi = (RelativeLayout) findViewById(R.id.rl_wifi);
        line_wifi = findViewById(R.id.line_wifi);
        rl_wifi_stat = (RelativeLayout) findViewById(R.id.rl_wifi_stat);
        line_wifi_stat = findViewById(R.id.line_wifi_stat);

        tv_net = (TextView)findViewById(R.id.tv_net);
        // For models that FileUtil.is180Device rejects, the Wi-Fi status row is hidden and the
        // network rows are relabelled as a cable connection.
        if (!FileUtil.is180Device(SETMainActivity.device.model)){
            rl_wifi_stat.setVisibility(View.GONE);
            line_wifi_stat.setVisibility(View.GONE);
            tv_net.setText(getResources().getString(R.string.st_camera_net));
            tv_wifi.setText(getResources().getString(R.string.st_camera_cable_net));
        }
    }

    /**
     * Hides the refresh label and asks the camera to scan for the current ssid, which stays empty
     * until a 161 reply has been parsed; the answer comes back as id 185.
     */
    public void clickRefresh(View view) {
        tv_refresh_wifi.setVisibility(View.GONE);
        String getWifiStat = "{\"id\":185,\"method\":\"netApp.scanWLanDevices\",\"params\":{\"SSID\":\"" + ssid + "\"}}";
        SDK.ExtCommandReq(1, SETMainActivity.device.sid, getWifiStat.getBytes(), getWifiStat.getBytes().length);
    }

    // Device replies arrive here, matched to their request by id
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each reply bundle carries the request id, the JSON reply text as params, and a
            // result whose type depends on the id: a long pointer for 173/175 and a boolean for
            // 176/177.
            Bundle bundle = intent.getBundleExtra("data");
            int id = bundle.getInt("id");
            String params = bundle.getString("params");
            try {
                if (id == 161 && SETMainActivity.device.channels == 1) {
                    parseSSIDJson(params);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else if (id == 173 && SETMainActivity.device.channels == 1) {
                    long pointer = bundle.getLong("result");
                    String getC3 = "{\"method\":\"devStorage.getDeviceInfo\",\"params\":{\"pointer\" : " + pointer
                            + "},\"id\":174}";
                    SDK.ExtCommandReq(1, SETMainActivity.device.sid, getC3.getBytes(), getC3.getBytes().length);
                } else if (id == 174 && SETMainActivity.device.channels == 1) {
                    JSONObject jsonObject = new JSONObject(params);
                    JSONObject jsonObject2 = new JSONObject(jsonObject.getString("device"));
                    JSONArray jsonArray = new JSONArray(jsonObject2.getString("Partitions"));
                    // Only the first partition's mount point is queried; an empty Partitions array
                    // throws JSONException, which the outer catch swallows, leaving the dialog for
                    // the timer.
                    JSONObject jsObj = jsonArray.getJSONObject(0);

                    String path = jsObj.getString("MountOn");
                    String getC4 = "{\"method\":\"storage.getDirectory\",\"params\":{\"path\":\"" + path + "\"},\"id\":175}";
                    SDK.ExtCommandReq(1, SETMainActivity.device.sid, getC4.getBytes(), getC4.getBytes().length);

                } else if (id == 175 && SETMainActivity.device.channels == 1) {
                    long pointer = bundle.getLong("result");
                    // A non-positive pointer stops the chain, so no sizes are requested and the
                    // card text stays unchanged.
                    if (pointer > 0) {
                        String getC7 = "{\"method\":\"workDirectory.releaseDirectory\",\"params\":{\"pointer\":" + pointer
                                + "},\"id\":178}";
                        String getC8 = "{\"method\":\"devStorage.releaseDevice\",\"params\":{\"pointer\":" + pointer
                                + "},\"id\":179}";

                        String getC5 = "{\"method\":\"workDirectory.getTotalSpace\",\"params\":{\"pointer\" :" + pointer
                                + "},\"id\":176}";
                        String getC6 = "{\"method\":\"workDirectory.getFreeSpace\",\"params\":{\"pointer\" :" + pointer
                                + "},\"id\":177}";
                        // Both size queries are sent before the two release commands; no branch
                        // here handles the 178 or 179 replies.
                        SDK.ExtCommandReq(1, SETMainActivity.device.sid, getC5.getBytes(), getC5.getBytes().length);
                        SDK.ExtCommandReq(1, SETMainActivity.device.sid, getC6.getBytes(), getC6.getBytes().length);
                        // released after the size queries that use its pointer
                        SDK.ExtCommandReq(1, SETMainActivity.device.sid, getC7.getBytes(), getC7.getBytes().length);
                        SDK.ExtCommandReq(1, SETMainActivity.device.sid, getC8.getBytes(), getC8.getBytes().length);
                    }

                } else if (id == 176 && SETMainActivity.device.channels == 1) {
                    JSONObject jsonObject = new JSONObject(params);
                    // On failure the card shows the fail text and the dialog stays open, to be
                    // closed by another reply or by the timer.
                    boolean result = bundle.getBoolean("result");
                    if (result) {
                        sum = jsonObject.getLong("totalSpace");
                    } else {
                        tv_tfcard.setText(getResources().getString(R.string.st_fail));
                    }

                } else if (id == 177 && SETMainActivity.device.channels == 1) {
                    JSONObject jsonObject = new JSONObject(params);
                    boolean result = bundle.getBoolean("result");
                    if (result) {
                        emp = jsonObject.getLong("freeSpace");

                        // Example: sum 32212254720 and emp 10737418240 display as "20.0 GB/30.0
                        // GB", and the dialog is closed.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                tv_tfcard.setText(CameraInfoActivity.convertFileSize(sum - emp) + "/"
                                        + CameraInfoActivity.convertFileSize(sum));
                                progressDialog.dismiss();
                            }
                        });

                    }
                } else if (id == 181) {

                    // parseIPJson sets either the address or the fail string, so the label always
                    // gets some text.
                    parseIPJson(params);
                    tv_ca_ip.setText(ipAddress);
                    if (hideDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The dismiss here also serves as a run-once guard, since these steps only run
                    // while the dialog is still showing.
                    if (progressDialog.isShowing() && SETMainActivity.device.channels > 1) {
                        hideWifi();
                        tv_tfcard.setText(getResources().getString(R.string.st_not_support_card));
                        progressDialog.dismiss();
                    }
                } else if (id == 185 && SETMainActivity.device.channels == 1) {
                    try {
                        if (params != null) {
                            JSONObject jsonObject = new JSONObject(params);
                            JSONArray ja = new JSONArray(jsonObject.getString("wlanDevice"));
                            // Each entry that has LinkQuality overwrites the label, so the last
                            // such entry in the array is the one shown.
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jobj = ja.getJSONObject(i);
                                if (jobj.has("LinkQuality")) {
                                    int lv = jobj.getInt("LinkQuality");
                                    tv_wifi_stat.setText(lv + "");
                                }
                            }
                        } else {
                            tv_wifi_stat.setText(getResources().getString(R.string.st_fail));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * Walks table, then the name in DefaultInterface, then that interface's object, then
     * IPAddress; for example {"table":{"DefaultInterface":"eth0","eth0":{"IPAddress":…}}} sets
     * defaultAdapter to "eth0" for later SSID parsing.
     */
    private void parseIPJson(String params) {

        try {
            JSONObject json = new JSONObject(params);
            JSONObject jsonTable = new JSONObject(json.getString("table"));
            defaultAdapter = jsonTable.getString("DefaultInterface");
            JSONObject jsonInterface = new JSONObject(jsonTable.getString(defaultAdapter));
            ipAddress = jsonInterface.getString("IPAddress");

        } catch (JSONException e) {

            e.printStackTrace();
            ipAddress = getResources().getString(R.string.st_fail);
        }
    }

    /**
     * Uses the same table layout as the Network reply but keyed by defaultAdapter; on a parse
     * error ssid, the label and the dialog are left as they were.
     */
    private void parseSSIDJson(String params) {

        try {
            JSONObject json = new JSONObject(params);
            JSONObject jsonTable = new JSONObject(json.getString("table"));
            JSONObject jsonInterface = new JSONObject(jsonTable.getString(defaultAdapter));
            ssid = jsonInterface.getString("SSID");
            tv_wifi.setText(ssid);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (JSONException e) {

            e.printStackTrace();

        }
    }

    /**
     * Built during instance initialization, so it exists before onCreate registers the receiver
     * with it; only broadcasts with this exact action reach the receiver.
     */
    IntentFilter intentFilter = new IntentFilter("com.views.setting.CameraInfoActivity");

    /**
     * Hides both Wi-Fi rows together with their divider lines so no empty separators remain.
     */
    private void hideWifi() {
        rl_wifi.setVisibility(View.GONE);
        line_wifi.setVisibility(View.GONE);
        rl_wifi_stat.setVisibility(View.GONE);
        line_wifi_stat.setVisibility(View.GONE);
    }

    /**
     * Uses binary units with 1024 steps, one decimal, and whole numbers above 100 in the MB and KB
     * ranges. For example, 1536 gives "1.5 KB", 157286400 gives f = 150 and "150 MB", and 500
     * gives "500 B"; exactly 100 keeps its decimal. String.format uses the default locale, so the
     * decimal separator can vary.
     */
    @SuppressLint("DefaultLocale")
    public static String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;

        if (size >= gb) {
            return String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else{
            return String.format("%d B", size);}

    }

    /**
     * GETs hostUrl/device/getDeviceInfo with the sid. The fields are filled only when both the
     * HTTP status and the body's code are 200; a different body code shows a toast, and a
     * transport failure shows the server-failure toast.
     */
    private void setCameraInfo(String sid) {
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        Log.d("devtag", "delDevice#params:" + params.toString());
        HttpUtil.get(Constants.hostUrl + "/device/getDeviceInfo", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (statusCode == 200) {
                            try {
                                int code = response.getInt("code");
                                if (code == 200) {
                                    JSONObject json = (JSONObject) response.get("data");
                                    tv_ca_model.setText(json.getString("model"));
                                    tv_ca_version.setText(json.getString("ver"));
                                    tv_ca_mac.setText(json.getString("mac"));
                                } else {
                                    APP.ShowToast(getString(R.string.FAIL_CANCEL));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        Log.i("devtag", "onFailure============");
                        if (errorResponse != null) {
                            Log.i("devtag", "error1:" + errorResponse.toString());
                        }
                        APP.ShowToast(getString(R.string.E_SER_FAIL));
                    }

                });
    }

    private Runnable mTimer;

    /**
     * The runnable reposts itself every 1000 ms. On the tick where progress hits 15, about fifteen
     * seconds after start, it dismisses a still-visible dialog, shows a network toast and finishes
     * the screen; if the dialog is already gone nothing happens, but ticking continues.
     */
    private void setTimer() {
        try {

            mTimer = new Runnable() {

                public void run() {
                    progress++;
                    if (progress == 15) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    Toast.makeText(CameraInfoActivity.this,
                                            getResources().getString(R.string.st_internet_unnormal),
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });

                    }
                    // The handler is nulled in onDestroy, so this check stops a tick that runs
                    // during teardown from reposting.
                    if (handler != null)
                        handler.postDelayed(this, 1000);
                }
            };
            handler.postDelayed(mTimer, 1000);
        } catch (Exception e) {
            LogUtil.e("CameraInfoActivity", ExceptionsOperator.getExceptionInfo(e));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Callbacks are removed before the handler is cleared, so no pending tick can fire on the
        // finished screen.
        handler.removeCallbacks(mTimer);
        handler = null;
        mTimer = null;
        super.onDestroy();
    }

}
