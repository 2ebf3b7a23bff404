/*
 * Shows two pages of device sharing: devices this user shared with friends, and devices friends
 * shared with this user. onCreate starts one background request per page before inflating the
 * layout. Each thread builds a signed query, parses the reply with getData into a map keyed by
 * device name, creates that page's adapter and posts a message to MyHandler. The handler fills the
 * list or shows a placeholder on the main thread. Tapping a tab label moves the ViewPager, and a
 * page listener keeps the highlighted tab in step with it.
 */
package com.views;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.basic.APP;
import com.bean.SubUserBean;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.share.MyShareAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShareActivity extends Activity {
    /**
     * These constants serve both as getData's shareType and as handler message codes, so they must
     * differ from 900 and -3, the other codes MyHandler handles.
     */
    public static final int SHARE_TO_FRIEND = 1;
    public static final int FRIEND_SHARE_ME = 2;
    private TextView left, right;
    private View line1, line2, view1, view2;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private ListView listview1, listview2;
    private MyShareAdapter adapter1, adapter2;
    private List<View> pagers;
    /**
     * It is built during field initialisation on the thread that creates the activity, so its
     * messages are delivered on the main looper.
     */
    private MyHandler _handler = new MyHandler();
    /**
     * Flat lists that getData appends to; its grouping step scans everything in them.
     */
    private List<SubUserBean> subUserList1 = new ArrayList<SubUserBean>();
    private List<SubUserBean> subUserList2 = new ArrayList<SubUserBean>();
    /**
     * The worker threads replace these maps and MyHandler reads them; an empty map is what makes a
     * page show its placeholder.
     */
    HashMap<String, ArrayList<SubUserBean>> userMap1 = new HashMap<>();
    HashMap<String, ArrayList<SubUserBean>> userMap2 = new HashMap<>();
    private RelativeLayout rl_noshare, rl_nofriendshare;

    private RelativeLayout tipTops;
    private ImageView ivback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BaseApplication.getInstance().addActivity(this);

        // Both threads start before setContentView. This works because their results reach the
        // views only through the handler, which cannot run on the main thread until this method
        // returns.
        getSubUserList();
        friendShareToMe();
        setContentView(R.layout.activity_myfavorite);
        tipTops = (RelativeLayout) findViewById(R.id.tipstop);

        left = (TextView) findViewById(R.id.tv_left);
        right = (TextView) findViewById(R.id.tv_right);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        ivback = (ImageView) findViewById(R.id.iv_back);

        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, tipTops);

        pager = (ViewPager) findViewById(R.id.pager);

        pagerAdapter = new MyPagerAdapter();

        LayoutInflater inflater = getLayoutInflater();
        pagers = new ArrayList<View>();

        // Both pages are inflated once and kept in pagers, and the pager adapter hands out these
        // same instances rather than creating new ones.
        view1 = inflater.inflate(R.layout.my_share, null);
        listview1 = (ListView) view1
                .findViewById(R.id.share_listview_main);
        rl_noshare = (RelativeLayout) view1.findViewById(R.id.rl_noshare);

        pagers.add(view1);

        view2 = inflater.inflate(R.layout.my_share_fromfriend, null);
        listview2 = (ListView) view2
                .findViewById(R.id.share_listview_main);
        rl_nofriendshare = (RelativeLayout) view2.findViewById(R.id.rl_nofriendshare);

        pagers.add(view2);
        pager.setAdapter(pagerAdapter);

        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Page 1 is the friends-shared-with-me tab: its label and underline take the
                // accent colour, while the other tab's turn black and transparent.
                if (arg0 == 1) {
                    right.setTextColor(MyShareActivity.this.getResources().getColor(
                            R.color.title_start));
                    line2.setBackgroundColor(MyShareActivity.this.getResources().getColor(
                            R.color.title_start));

                    left.setTextColor(MyShareActivity.this.getResources().getColor(R.color.black));
                    line1.setBackgroundColor(MyShareActivity.this.getResources().getColor(
                            R.color.transparent));

                } else {
                    left.setTextColor(MyShareActivity.this.getResources().getColor(
                            R.color.title_start));
                    line1.setBackgroundColor(MyShareActivity.this.getResources().getColor(
                            R.color.title_start));

                    right.setTextColor(MyShareActivity.this.getResources().getColor(R.color.black));
                    line2.setBackgroundColor(MyShareActivity.this.getResources().getColor(
                            R.color.transparent));

                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    // 分享给好友的数据
    public void getSubUserList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same timeStamp goes into both the query and the sign computation, so
                    // both must come from this one value.
                    long timeStamp = System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder();
                    sb.append("?apiKey=");
                    sb.append(Constants.apikey);
                    sb.append("&userId=");
                    sb.append(Constants.userid);
                    sb.append("&timeStamp=");
                    sb.append(timeStamp);
                    sb.append("&sign=");
                    sb.append(FileUtil.getParams("", timeStamp, "", "", null, -1));
                    // did is sent with an empty value.
                    sb.append("&did=");
                    String parames = sb.toString();
                    Map<String, Object> map = HttpURLConnectionTools.get(Constants.hostUrl + "/rest/gradUserSonInfo"+parames);
                    // The map's code is the transport status; the JSON body carries its own code,
                    // which is checked below.
                    if (Integer.parseInt(map.get("code").toString()) != 200) {
                        // connection error
                        _handler.sendEmptyMessage(-3);
                    } else {
                        // With status 200 but no data, no message is sent and the page keeps its
                        // initial state.
                        if (map.get("data") != null) {
                            JSONObject jsonObject = new JSONObject(map.get("data").toString());
                            int errno = jsonObject.getInt("code");
                            if (errno == 200) {
                                String data = jsonObject.getString("data");
                                Log.i("robin", data);
                                if(!jsonObject.equals("{}")){
                                    userMap1 = getData(data, subUserList1, SHARE_TO_FRIEND);
                                    adapter1=new MyShareAdapter(MyShareActivity.this, userMap1);
                                }
                                // Sent even when getData returns an empty map, so the handler can
                                // show the no-share placeholder.
                                _handler.sendEmptyMessage(SHARE_TO_FRIEND);
                            } else {
                                // SDK error, code carried in obj
                                Message msg = new Message();
                                msg.what = 900;
                                msg.obj = errno;
                                _handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(MyShareActivity.class.getSimpleName(), ExceptionsOperator.getExceptionInfo(e));
                }
            }
        }).start();
    }

    // 好友分享的数据
    public void friendShareToMe() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long timeStamp = System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder();
                    sb.append("?apiKey=");
                    sb.append(Constants.apikey);
                    sb.append("&userId=");
                    sb.append(Constants.userid);
                    sb.append("&timeStamp=");
                    sb.append(timeStamp);
                    sb.append("&sign=");
                    sb.append(FileUtil.getParams("", timeStamp, "", "", null, -1));
                    sb.append("&did=");
                    String parames = sb.toString();
                    // Same request shape as getSubUserList; only the endpoint and the target list,
                    // map and adapter differ.
                    Map<String, Object> map = HttpURLConnectionTools.get(Constants.hostUrl + "/rest/getUserSonForDevice"+parames);
                    if (Integer.parseInt(map.get("code").toString()) != 200) {
                        // connection error
                        _handler.sendEmptyMessage(-3);
                    } else {
                        if (map.get("data") != null) {
                            JSONObject jsonObject = new JSONObject(map.get("data").toString());
                            int errno = jsonObject.getInt("code");
                            if (errno == 200) {
                                String data = jsonObject.getString("data");
                                Log.i("robin", data);
                                if(!jsonObject.equals("{}")){
                                    userMap2 = getData(data, subUserList2, FRIEND_SHARE_ME);
                                    adapter2=new MyShareAdapter(MyShareActivity.this, userMap2);
                                }
                                _handler.sendEmptyMessage(FRIEND_SHARE_ME);
                            } else {
                                // SDK error, code carried in obj
                                Message msg = new Message();
                                msg.what = 900;
                                msg.obj = errno;
                                _handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(MyShareActivity.class.getSimpleName(), ExceptionsOperator.getExceptionInfo(e));
                }
            }
        }).start();
    }

    /**
     * Parses data as a JSON array into beans, appends them to list and returns them grouped by
     * devname. For FRIEND_SHARE_ME the username and devname fields are swapped as they are filled,
     * so the grouping key becomes the response's username.
     */
    public HashMap<String, ArrayList<SubUserBean>> getData(String data, List<SubUserBean> list, int shareType) {
        HashMap<String, ArrayList<SubUserBean>> userMap = new HashMap<>();
        List<String> devNames = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                SubUserBean userBean = new SubUserBean();
                JSONObject object = (JSONObject) array.get(i);
                if (shareType == SHARE_TO_FRIEND) {
                    userBean.setUsername(object.getString("username"));
                    userBean.setState(object.getInt("state"));
                    userBean.setDevname(object.getString("devname"));
                    // Drops the last two characters of stime; a 21-character value keeps its first
                    // 19.
                    userBean.setShareTime(object.getString("stime").substring(0, object.getString("stime").length() - 2));
                    if (object.has("logo")) userBean.setImageUrl(object.getString("logo"));
                } else {
                    userBean.setUsername(object.getString("devname"));
                    userBean.setState(object.getInt("state"));
                    userBean.setDevname(object.getString("username"));
                    // Here stime is parsed as epoch milliseconds rather than trimmed.
                    userBean.setShareTime(getShareMeTime(object.getString("stime")));
                    if (object.has("logo")) userBean.setImageUrl(object.getString("logo"));
                }
                list.add(userBean);
                devNames.add(userBean.getDevname());
            }
        } catch (Exception e) {
            // A parse error stops the loop but keeps the beans already added, so a partial map is
            // still built and returned.
            e.printStackTrace();
        }
        // For each collected name, the whole list is scanned for matching beans. Duplicate names
        // rebuild the same key: devnames [A, B, A] give A mapped to [bean0, bean2] and B to
        // [bean1], with A computed twice.
        for (int i = devNames.size() - 1; i > -1; i--) {
            String devName = devNames.get(i);
            ArrayList<SubUserBean> userBeanList = new ArrayList<SubUserBean>();
            for (int j = 0; j < list.size(); j++) {
                if (devName.equals(list.get(j).getDevname())) {
                    userBeanList.add(list.get(j));
                }
            }
            userMap.put(devName, userBeanList);
        }
        return userMap;
    }

    @SuppressLint("SimpleDateFormat")
    public String getShareMeTime(String timeStatmp) {
        // A non-numeric value throws NumberFormatException, which getData's catch absorbs. The
        // result is formatted in the device's default time zone.
        long lt = Long.parseLong(timeStatmp);
        Date date = new Date(lt);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 900: {
                    // msg.obj is the int error code that the worker thread boxed.
                    int error = (Integer) msg.obj;
                    APP.showToast(MyShareActivity.this, SDK.GetErrorStr(error));
                }
                break;
                case SHARE_TO_FRIEND:
                    // An empty map hides the list and shows the no-share layout.
                    if (userMap1.size() == 0) {
                        listview1.setVisibility(View.GONE);
                        rl_noshare.setVisibility(View.VISIBLE);
                    } else {
                        // adapter1 is created together with a non-empty userMap1, so it is set
                        // here without a null check.
                        listview1.setAdapter(adapter1);
                        pagerAdapter.notifyDataSetChanged();
                    }
                    break;
                case FRIEND_SHARE_ME:
                    if (userMap2.size() == 0) {
                        listview2.setVisibility(View.GONE);
                        rl_nofriendshare.setVisibility(View.VISIBLE);
                    } else {
                        if (adapter2 != null) {
                            listview2.setAdapter(adapter2);
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                    break;
                // Sent by either thread when the transport status is not 200.
                case -3: {
                    APP.showToast(MyShareActivity.this, MyShareActivity.this.getText(R.string.Err_CONNET).toString());
                }
                break;
                default:
                    break;
            }
        }
    }

    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Views are removed from the container but kept in pagers, so instantiateItem can add
            // the same instance back.
            View v = pagers.get(position);
            container.removeView(v);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = pagers.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public int getCount() {
            return pagers.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the key, so comparing by identity is
            // enough.
            return arg0 == arg1;
        }
    }

    @Override
    protected void onDestroy() {

        // Empties the lists and maps that the worker threads filled.
        subUserList1.clear();
        subUserList2.clear();
        userMap1.clear();
        userMap2.clear();
        super.onDestroy();
    }

}
