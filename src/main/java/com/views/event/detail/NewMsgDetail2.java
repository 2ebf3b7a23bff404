/*
 * Activity that shows the message list handed over in the launching Intent, using
 * MsgDetailAdapter. It reads the serializable "msgList" extra into the adapter and the "position"
 * extra into _curIndex. The back button finishes it. Each pause sets MsgAdapter._isOpenAlarm to
 * true.
 */
package com.views.event.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.adapter.Message;
import com.adapter.MsgAdapter;
import com.prilalix.prilalix.R;
import com.utils.StatusBarUtil;

import java.util.ArrayList;

public class NewMsgDetail2 extends Activity implements View.OnClickListener {

    private final String TAG = NewMsgDetail2.class.getSimpleName();
    Context _mContext;
    ImageView nav_btn_back;
    ListView msgDetailList;
    MsgDetailAdapter msgDetailAdapter;
    private ArrayList<Message> _msgs = new ArrayList<>();
    private int _curIndex;
    private RelativeLayout event_detail_lay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);
        event_detail_lay = (RelativeLayout) findViewById(R.id.event_detail_lay);
        // Dark status bar icons first, then padding on the root layout so content sits below the
        // status bar.
        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, event_detail_lay);
        _mContext = this;
        nav_btn_back = (ImageView) findViewById(R.id.nav_btn_back);
        msgDetailList = (ListView) findViewById(R.id.list_msgdetail);
        nav_btn_back.setOnClickListener(this);
        // The adapter gets a callback that does nothing.
        msgDetailAdapter = new MsgDetailAdapter(this, msgDetailList, new MsgDetailAdapter.NewMsgDetailBack() {

            @Override
            public void msgOnBack(MsgDetailAdapter.ViewHolder viewHolder, Message msg) {

            }
        });
        msgDetailList.setAdapter(msgDetailAdapter);

        // Defaults to 0 when the launching Intent has no "position" extra.
        _curIndex = getIntent().getIntExtra("position", 0);
        // The cast assumes the extra is an ArrayList of Message; if the key is absent the value is
        // null and the list stays empty.
        ArrayList<Message> _MsgList = (ArrayList<Message>) getIntent()
                .getExtras().getSerializable("msgList");
        if (_MsgList != null) {
            msgDetailAdapter.updataAdapter(_MsgList);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_btn_back:
                this.finish();
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the static flag on MsgAdapter whenever this screen pauses, including when it
        // finishes.
        MsgAdapter._isOpenAlarm = true;
    }
}
