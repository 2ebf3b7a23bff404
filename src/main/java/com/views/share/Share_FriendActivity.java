/*
 * Shows the sub-users a device is shared with, at most three, and lets the user add, edit or
 * delete them. onCreate reads userId and deviceId from the intent and calls getSubUserList. That
 * method fetches the list on a background thread and posts message codes (-3, 300, 900) to
 * MyHandler, which builds or refreshes the adapter and memo text on the UI thread. Adding a user
 * or tapping a row opens Share_FriendEditActivity for a result; a result code of 1, or a
 * successful deleteUserSon, clears subUserList and fetches it again. Leaving by the back button or
 * key sends message 11, which can send a JSON packet through SDK before the handler drops its list
 * and itself.
 */
package com.views.share;

import P2P.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adapter.HttpUtil;
import com.adapter.SubUserAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.basic.APP;
import com.bean.SubUserBean;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.utils.MD5Util;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Share_FriendActivity extends Activity implements View.OnClickListener {

    private Context context;

    private String TAG = Share_FriendActivity.class.getSimpleName();

    /**
     * Reused on every getParams_2 call; the same four keys are overwritten each time, so it never
     * grows beyond them.
     */
    Map<String, Object> paramMap = new HashMap<>();

    /**
     * Appended to by the background thread in getSubUserList and read by the handler and the
     * add-user touch listener, so callers clear it before each refetch to avoid duplicate rows.
     */
    private List<SubUserBean> subUserList = new ArrayList<>();
    CommListView _shareUserListView = null;
    SubUserAdapter _subAdapter = null;

    /**
     * Created while the activity is constructed, so handleMessage runs on that thread's looper;
     * message 11 sets this field to null.
     */
    private MyHandler _handler = new MyHandler();

    private String userId;
    private String deviceId;

    /**
     * Size of subUserList captured when a fetch succeeds; the handler uses it to pick the memo
     * text.
     */
    private int subUserCount = 0;

    private Button _btnBack;
    ImageView _ivAddUser;
    private TextView _memo;

    private FrameLayout tops;

    /**
     * Static handle on the live activity, set in onCreate and cleared in onDestroy.
     */
    public static Share_FriendActivity instances = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //无title
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_to_friend_listview);
        instances = this;
        BaseApplication.getInstance().addActivity(this);
        this.context = this;
        // The launching intent must carry extras with userId and deviceId; getExtras() returning
        // null would throw here.
        userId = getIntent().getExtras().getString("userId");
        deviceId = getIntent().getExtras().getString("deviceId");
        tops = (FrameLayout) findViewById(R.id.friendtops);
        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, tops);
        _memo = (TextView) findViewById(R.id.share_memo);
        _memo.setText(getString(R.string.share_to_friends_memo_1) + getString(R.string.share_to_friends_memo));
        _btnBack = (Button) findViewById(R.id.share_friend_back);
        _btnBack.setOnClickListener(this);
        _ivAddUser = (ImageView)findViewById(R.id.share_adduser);
        // A touch listener rather than a click listener, so it can swap the pressed and normal
        // drawables on down and up and act only on up; it returns true, consuming every event.
        _ivAddUser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            _ivAddUser.setBackgroundResource(R.drawable.share_add_user_d);
                            break;
                        case MotionEvent.ACTION_UP:
                            _ivAddUser.setBackgroundResource(R.drawable.share_add_user);
                            // Caps sub-users at three: with three entries the user sees the
                            // binding_maxinum toast instead of the add screen.
                            if(subUserList.size() < 3){
                                Intent intent = new Intent(Share_FriendActivity.this , Share_FriendEditActivity.class);
                                intent.putExtra("acttype" , "add");
                                intent.putExtra("sid","");
                                intent.putExtra("username" , "");
                                intent.putExtra("memo" , "");
                                // Add mode passes empty sid, username and memo and a state of -1,
                                // since no sub-user exists yet.
                                intent.putExtra("state" ,-1);
                                intent.putExtra("deviceId" , deviceId);
                                startActivityForResult(intent, 1);
                            }else{
                                APP.showToast(context ,context.getString(R.string.binding_maxinum));
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
                }
                return true;
            }
        });
        _shareUserListView = (CommListView) findViewById(R.id.share_user_list);
        getSubUserList();
    }

    //得到一些request的参数
    public String getParams_2() {
        String sign = "";
        String param = "";
        try{
            long timeStamp = System.currentTimeMillis();
            paramMap.put("apiKey", Constants.apikey);
            paramMap.put("userId", userId);
            paramMap.put("timeStamp", timeStamp);
            paramMap.put("did", deviceId);
            // Values are concatenated in the order of the map returned by FileUtil.sortMapByKey,
            // so the signature depends on that key order.
            Map<String, Object> resultMap = FileUtil.sortMapByKey(paramMap);
            for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
                String strValue = entry.getValue().toString();
                sign += strValue;
            }
            // The secret is appended to the joined values before hashing; only the hash goes into
            // the query string.
            sign = MD5Util.MD5(sign + Constants.apisecret);
            param = "?apiKey=" + Constants.apikey + "&userId=" + userId + "&timeStamp=" + timeStamp + "&sign=" + sign + "&did=" + deviceId;
            return param;
        }catch (Exception e){}
        // If anything throws before param is assigned, the empty string is returned.
        return param;
    }


    //得到二级账户的列表
    public void getSubUserList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    long timeStamp = System.currentTimeMillis();
                    // The same timeStamp value goes into both the query and the signature from
                    // FileUtil.getParams.
                    String param = "?apiKey=" + Constants.apikey + "&userId=" + userId + "&timeStamp=" + timeStamp + "&sign=" + FileUtil.getParams(deviceId, timeStamp, "","", null, -1) + "&did=" + deviceId;
                    Map<String, Object> map = HttpURLConnectionTools.get(Constants.hostUrl + "/rest/gradUserSonInfo" + param);
                    // The outer code is the transport-level result; anything other than 200 sends
                    // -3, and a missing "code" key throws and is only logged.
                    if (Integer.parseInt(map.get("code").toString()) != 200) {
                        _handler.sendEmptyMessage(-3);
                    } else {
                        // When the response has no data body, no message is sent and the screen
                        // keeps its current state.
                        if(map.get("data") != null){
                            JSONObject json = new JSONObject(map.get("data").toString());
                            int code = json.getInt("code");
                            if (code == 200) {
                                String str = json.getString("data");
                                // The server answers "{}" when there are no sub-users, so parsing
                                // is skipped and the count becomes 0, which resets the memo to its
                                // initial text.
                                if (!str.equals("{}")) {
                                    JSONArray array = JSON.parseArray(str);
                                    for (int i = 0; i < array.size(); i++) {
                                        SubUserBean subUser = JSON.toJavaObject((JSON) array.get(i), SubUserBean.class);
                                        subUserList.add(subUser);
                                    }
                                }
                                // The count is stored before posting 300 so the handler reads the
                                // final size.
                                subUserCount = subUserList.size();
                                _handler.sendEmptyMessage(300);
                            }else{
                                // Message 900 carries the server's inner code in obj as a boxed
                                // Integer for the handler to turn into text.
                                Message msg = new Message();
                                msg.what = 900;
                                msg.obj = code;
                                _handler.sendMessage(msg);
                            }
                        }
                    }
                }catch (Exception e){
                    LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
                }
            }
        }).start();
    }

    // 公共的handler
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case -3:
                        APP.showToast(context, getText(R.string.Err_CONNET).toString());
                        break;
                    case 300:
                        // The first 300 creates the adapter and attaches the item listener once;
                        // later refreshes reuse both and only call updateList.
                        if (_subAdapter == null) {
                            _subAdapter = new SubUserAdapter(Share_FriendActivity.this);
                            _subAdapter.addItem(subUserList);
                            _shareUserListView.setAdapter(_subAdapter);
                            //二级账户的编辑事件
                            _shareUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Looks up the bean through the adapter's own _data at the
                                    // tapped position, so the row and the edited entry stay in
                                    // step.
                                    SubUserBean subUserBean = _subAdapter._data.get(position);
                                    Intent intent = new Intent(Share_FriendActivity.this , Share_FriendEditActivity.class);
                                    intent.putExtra("acttype" , "edit");
                                    intent.putExtra("sid", subUserBean.getSid());
                                    intent.putExtra("userName" , subUserBean.getUsername());
                                    intent.putExtra("memo" ,subUserBean.getRemark());
                                    intent.putExtra("state" , subUserBean.getState());
                                    intent.putExtra("deviceId" , subUserBean.getDid());
                                    startActivityForResult(intent, 1);
                                }
                            });
                        } else {
                            _subAdapter.updateList(subUserList);
                        }
                        // Memo text by count: 3 shows memo_all, 0 shows the initial text,
                        // otherwise the remaining slots are inserted; with one sub-user, 3 - 1 = 2
                        // appears between memo_2 and memo_3.
                        if(subUserCount==3){
                            _memo.setText(getString(R.string.share_to_friends_memo_all));
                        }else if(subUserCount==0){
                            _memo.setText(getString(R.string.share_to_friends_memo_1)+getString(R.string.share_to_friends_memo));
                        }else{
                            _memo.setText(getString(R.string.share_to_friends_memo_2)+ (3-subUserCount) + getString(R.string.share_to_friends_memo_3)+ getString(R.string.share_to_friends_memo));
                        }
                        break;
                    case 900:
                        // Unboxes the Integer placed in obj by the fetch thread.
                        int code = (int)msg.obj;
                        APP.showToast(context, SDK.GetErrorStr(code));
                        break;
                    case 11:
                        // Scans for any sub-user whose state has bit 0x10 set, stopping at the
                        // first match; only then is the JSON packet, carrying deviceId as sid,
                        // sent through SDK.
                        boolean isSend = false;
                        String json = "{\"type\":1,\"action\":115,\"sid\":\"" + deviceId + "\",\"valid_term\":1}";
                        for(int i=0;i<subUserList.size();i++){
                            SubUserBean bean = subUserList.get(i);
                            if((bean.getState() & 0x10) == 0x10){
                                isSend = true;
                                break;
                            }
                        }
                        if(isSend){
                            SDK.SendJsonPck(1, json);
                        }
                        // After this, the null _handler stops onClick from posting message 11 a
                        // second time.
                        subUserList = null;
                        _handler = null;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
            }
        }
    }

    //回调edit页面传过来的数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the edit screen triggers a reload; the list is cleared first
        // because getSubUserList appends.
        switch (resultCode) {
            case 1:
                try {
                    subUserList.clear();
                    getSubUserList();
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.share_friend_back:
                    // Guard needed because message 11 sets _handler to null.
                    if (_handler != null) {
                        _handler.sendEmptyMessage(11);
                    }
                    // finish() is called right after posting, so message 11 is handled after
                    // finishing has begun.
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key goes through onClick so both exits share the same cleanup path; the
            // method returns true for every key, so no key reaches default handling.
            case KeyEvent.KEYCODE_BACK: // 返回键
                onClick(_btnBack);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops view, adapter and map references and clears the static instance so the destroyed
        // activity is no longer reachable through it.
        _shareUserListView = null;
        _subAdapter = null;
        paramMap = null;
        instances = null;
    }

    //删除二级账户
    public void deleteUserSon(String uid) {
        long timeStamp = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        params.put("did", this.deviceId);
        params.put("uid", uid);
        params.put("apiKey", Constants.apikey);
        params.put("userId", Constants.userid);
        params.put("timeStamp", timeStamp);
        // The uid is included in the signature as well as sent as a parameter, so the signature
        // covers the targeted sub-user.
        params.put("sign", FileUtil.getParams(deviceId, timeStamp, uid,"", null, -1));
        Log.d(TAG, "appointUser params:" + params.toString());

        // The request is asynchronous; the list is refreshed only from the success callback.
        HttpUtil.get(Constants.TempHostUrl + "/rest/deleteUserSon", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A response without "code" is ignored; 200 shows a success toast and
                    // refetches the list, and any other code is mapped to text by SDK.GetErrorStr.
                    if (response.has("code")) {
                        final int code = response.getInt("code");
                        if (code == 200) {
                            APP.showToast(context, context.getString(R.string.SUCCESS_Operation));
                            subUserList.clear();
                            getSubUserList();
                        } else {
                            APP.ShowToast(SDK.GetErrorStr(code));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure nothing is done, so the list and screen stay unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }
}
