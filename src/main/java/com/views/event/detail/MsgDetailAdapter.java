/*
 * Shows alarm event messages as list rows with a preview picture, device name, time and a play
 * button, and starts cloud playback when a row is tapped. updataAdapter replaces the rows. A tap
 * on a row with a video key calls playCloudAlarm, which asks the server for a playable URL. It
 * then copies the result into static Constants fields and opens Fun_RecordPlay, which reads them.
 * The static Constants._isAlarmOpen flag is shared by every tap, so a request goes out only on the
 * taps that find it already true.
 */
package com.views.event.detail;

import P2P.SDK;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.ImageDownloader;
import com.adapter.Message;
import com.basic.APP;
import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.views.Fun_RecordPlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgDetailAdapter extends BaseAdapter {
    private final String TAG = MsgDetailAdapter.class.getSimpleName();
    private ListView lv;
    private Activity _context;
    private LayoutInflater inflater;
    /**
     * Scratch buffer passed to SDK.DecodeUuid with a message uuid; only byte 3 is read back, as
     * the manufacturer type.
     */
    byte[] buf = new byte[28];
    /**
     * Backing rows, indexed by list position; only updataAdapter changes it.
     */
    private List<Message> mDatas = new ArrayList<>();
    private ImageDownloader imageLoader;
    private NewMsgDetailBack _detailBack;
    /**
     * One client per adapter, reused for every play request.
     */
    private OkHttpClient _mOkHttpClient;

    public MsgDetailAdapter(Activity context, ListView lv, NewMsgDetailBack detailBack) {
        this.lv = lv;
        this._context = context;
        this._detailBack = detailBack;
        inflater = LayoutInflater.from(context);
        _mOkHttpClient = new OkHttpClient();
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * show only after another call; an empty list clears all rows. Returns the new row count.
     */
    public int updataAdapter(List<Message> data) {

        mDatas.clear();
        mDatas.addAll(data);
        notifyDataSetChanged();

        return mDatas.size();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across updates.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.msg_detail_item, null);
            viewHolder = new ViewHolder();
            viewHolder.detil2_frame = (FrameLayout) convertView.findViewById(R.id.detil2_frame);
            viewHolder.preview_img = (ImageView) convertView.findViewById(R.id.preview_img);
            viewHolder.record_video = (GLSurfaceView) convertView.findViewById(R.id.record_video);
            viewHolder.start_play_btn = (ImageView) convertView.findViewById(R.id.start_play_btn);
            viewHolder.progress_bar = (SeekBar) convertView.findViewById(R.id.progress_bar);
            viewHolder.play_time = (TextView) convertView.findViewById(R.id.play_time);
            viewHolder.from_where = (TextView) convertView.findViewById(R.id.from_where);
            viewHolder.log_time = (TextView) convertView.findViewById(R.id.log_time);
            viewHolder.detial2_record_footer = (LinearLayout) convertView.findViewById(R.id.detial2_record_footer);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Message msg = mDatas.get(position);
        // The click listener captures this copy of the holder for the current bind.
        final ViewHolder fviewHolder = viewHolder;
        String evtVideo = msg.evt_video;
        LogUtil.d(TAG, "evtVideo = " + evtVideo);
        // The play button shows only for a key that is non-null, non-empty and not "NoSuchKey";
        // for example "NoSuchKey" hides it.
        if (evtVideo != null && !evtVideo.equals("") && !evtVideo.equals("NoSuchKey")) {
            //播放
            viewHolder.start_play_btn.setVisibility(View.VISIBLE);
        } else {
            //不能播放
            viewHolder.start_play_btn.setVisibility(View.GONE);
        }
        if (msg != null) {
            //显示图片
            Glide.with(_context).load(msg.evt_picture).into(viewHolder.preview_img);
            //显示设备名称
            viewHolder.from_where.setText(msg.devicename);
            //显示时间
            viewHolder.log_time.setText(msg.evt_time);

            // The listener is set again on every bind, so a recycled row always acts on its
            // current message.
            viewHolder.detil2_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or null key only shows a toast saying the video cannot be played.
                    if (msg.evt_video == null || msg.evt_video.equals("")) {
                        Toast.makeText(_context, "此视频无法播放", Toast.LENGTH_LONG).show();
                    } else {
                        playCloudAlarm(fviewHolder, msg);
                    }
                }
            });

        }
        return convertView;
    }

    /**
     * Caches the child views of one inflated row.
     */
    public class ViewHolder {
        FrameLayout detil2_frame;
        ImageView preview_img;
        GLSurfaceView record_video;
        ImageView start_play_btn;
        SeekBar progress_bar;
        TextView play_time;
        TextView from_where;
        TextView log_time;
        LinearLayout detial2_record_footer;
    }

    /**
     * Works as a toggle. If the flag is false it is set to true and nothing is sent. If it is true
     * it is reset to false and the request goes out. Starting from false, the first tap only arms
     * the flag and the second tap sends.
     */
    private void playCloudAlarm(ViewHolder fviewHolder, final Message msg) {
        if (!Constants._isAlarmOpen)
            Constants._isAlarmOpen = true;
        else {
            Constants._isAlarmOpen = false;

            // The video key is appended to the query as is, with timeMillis fixed at 0.
            String url = Constants.hostUrl + "/android/getUrl" + "?ossUrl=" + msg.evt_video + "&timeMillis=" + 0;

            final Request request = new Request.Builder().url(url).build();
            Call call = _mOkHttpClient.newCall(request);
            // OkHttp runs these callbacks on its own worker thread, not the UI thread.
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only a 200 reply whose reason phrase is "OK" is handled; any other status is
                    // dropped without feedback.
                    if (response.code() == 200) {
                        if (response.message().equals("OK")) {
                            try {
                                // The body can be read only once, so it is kept in reqStr for
                                // logging and parsing.
                                String reqStr = response.body().string();


                                LogUtil.d(TAG, "playCloudAlarm onResponse + " + reqStr);

                                JSONObject jsob = new JSONObject(reqStr);
                                String url = jsob.getString("url");
                                // The server reports a missing object as "NoSuchKey" or an empty
                                // URL; both show the generic SDK error text.
                                if (url.equals("NoSuchKey") || url.equals("")) {
                                    APP.ShowToast(SDK.GetErrorStr(-1));
                                } else {
                                    SDK.DecodeUuid(msg.uuid, buf);
                                    int type = (int) buf[3];
                                    // Fun_RecordPlay reads these static fields, so all of them
                                    // must be set before startActivity.
                                    Constants.devName = msg.devicename;
                                    Constants.evt_video = url;
                                    Constants.evt_vsize = msg.evt_vsize;
                                    Constants.evt_ManufacturerType = type;
                                    String model = msg.model;
                                    // Models that FileUtil.is180Device accepts get deviceType -1;
                                    // all others get 0.
                                    if (FileUtil.is180Device(model))
                                        Constants.deviceType = -1;
                                    else
                                        Constants.deviceType = 0;

                                    Intent intent = new Intent(_context, Fun_RecordPlay.class);
                                    _context.startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // Any transport failure shows the same generic error as a missing video.
                    APP.ShowToast(SDK.GetErrorStr(-1));
                }
            });
        }
    }

    /**
     * Callback type given to the constructor, taking a row's holder and its message.
     */
    public interface NewMsgDetailBack {
        void msgOnBack(ViewHolder viewHolder, Message msg);
    }


}
