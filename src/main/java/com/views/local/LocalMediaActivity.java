/*
 * Shows a screen with a video tab and a snapshot tab, putting one fragment at a time into a shared
 * container and running a batch-selection mode for whichever tab is visible. onCreate wires the
 * back and batch buttons, then loadLocalVideoAndImg finds the tab views, highlights the tab given
 * by _localIndex and attaches tab listeners that recolour both tabs and call getFragmentView.
 * getFragmentView swaps in a fragment that is created on first use and then reused, and it ends
 * batch mode if that mode was on. The batch button toggles isCheck and pushes the new state into
 * the current fragment's selection fields and delete bar, so _localIndex and isCheck are state
 * shared by all three paths.
 */
package com.views.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.bovine.Fra_VideoActivity;

public class LocalMediaActivity extends Activity implements View.OnClickListener {
    private String TAG = "LocalMediaActivity";
    /**
     * Index of the visible tab, 0 for videos and 1 for snapshots; the batch button reads it to
     * decide which fragment to change.
     */
    public int _localIndex = 0;

    /**
     * Each fragment is created the first time its tab is shown and reused on later switches, so
     * its selection fields persist while this activity lives.
     */
    private Fra_VideoActivity videoFragment = null;
    private Frg_ImgActivity snapFragment = null;

    private Button _back;
    private Button _imgCheck;//批量管理
    private Context context;

    public TextView _localVideo;//视频
    public TextView _localImg;//抓拍
    private View _lineVideo;
    private View _lineImg;

    /**
     * A tab switch resets this to false whenever it is true.
     */
    private boolean isCheck = false;//设置是否为批量管理模式

    private FrameLayout tipsTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.init_medias);
        BaseApplication.getInstance().addActivity(this);

        _imgCheck = (Button) findViewById(R.id.btn_check_img);
        _imgCheck.setOnClickListener(this);

        tipsTop = (FrameLayout) findViewById(R.id.tipsTop);
        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, tipsTop);

        context = this;
        _back = (Button) findViewById(R.id.my_local_back);
        _back.setOnClickListener(this);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run after setContentView because it looks up the tab views by id.
        loadLocalVideoAndImg();
    }

    public void loadLocalVideoAndImg() {
        // Only the first call, while _localVideo is still null, finds the views, colours the
        // starting tab and installs the listeners. Later calls only re-show the snapshot fragment
        // when that tab is active. Any exception is logged and swallowed.
        try {
            if (_localVideo == null) {
                _localVideo = (TextView) this.findViewById(R.id.local_textVideo);
                _localImg = (TextView) this.findViewById(R.id.local_textImg);

                _lineVideo = findViewById(R.id.lineVideo);
                _lineImg = findViewById(R.id.lineImg);

                // Only the starting tab's text colour is set here; the underline colours are set
                // only by the click listeners, so the layout's own colours apply until the first
                // tap.
                if (_localIndex == 0) {
                    if (context == null) {
                        LogUtil.d(TAG, "cnotext is null!");
                    }
                    if (_localVideo == null) {
                        LogUtil.d(TAG, "_localVideo is null!");
                    }
                    // This inner try lets a failure to colour the video tab be logged without
                    // skipping the fragment setup and listener wiring that follow.
                    try {
                        _localVideo.setTextColor(context.getResources().getColor(R.color.title_start));
                    } catch (Exception e) {
                        LogUtil.e(TAG, "" + e.toString());
                    }
                } else {
                    _localImg.setTextColor(context.getResources().getColor(R.color.title_start));
                }
                // Shows the starting tab's fragment before any tab listener exists.
                getFragmentView(_localIndex);

                _localVideo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Setting _localIndex before swapping fragments keeps the batch button
                        // aimed at the fragment that is now visible.
                        _localIndex = 0;
                        _localVideo.setTextColor(context.getResources().getColor(R.color.title_start));
                        _localImg.setTextColor(context.getResources().getColor(R.color.text_color));
                        _lineVideo.setBackgroundColor(context.getResources().getColor(R.color.title_start));
                        _lineImg.setBackgroundColor(context.getResources().getColor(R.color.fun_bkcolor));

                        getFragmentView(0);
                    }
                });

                _localImg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Mirror of the video listener: highlights the snapshot text and
                        // underline, greys out the video ones, then shows the snapshot fragment.
                        _localIndex = 1;
                        _localImg.setTextColor(context.getResources().getColor(R.color.title_start));
                        _localVideo.setTextColor(context.getResources().getColor(R.color.text_color));
                        _lineVideo.setBackgroundColor(context.getResources().getColor(R.color.fun_bkcolor));
                        _lineImg.setBackgroundColor(context.getResources().getColor(R.color.title_start));
                        getFragmentView(1);
                    }
                });
            } else {
                // On a repeat call with the video tab active this does nothing; with the snapshot
                // tab active it replaces the container again with the same snapshot fragment
                // instance.
                if (_localIndex == 1) {
                    getFragmentView(_localIndex); //展示抓图
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }


    /**
     * 创建fragmentView
     *
     * @param type=0表示视频，=1表示抓图
     */
    @SuppressLint("NewApi")
    public void getFragmentView(int type) {
        // Each call builds a new transaction and commits it with commitAllowingStateLoss, so a
        // call made after the activity state is saved does not throw, though that change may be
        // lost on restore. Any exception is logged.
        try {
            if (type == 0) {
                FragmentManager fragmentManager = LocalMediaActivity.this.getFragmentManager();
                FragmentTransaction frTransaction = fragmentManager.beginTransaction();
                if (videoFragment == null) {
                    videoFragment = new Fra_VideoActivity();
                }
                frTransaction.replace(R.id.ui_container, videoFragment);
                frTransaction.commitAllowingStateLoss();

                // If batch mode is on when the video tab is shown, the snapshot fragment's flag,
                // selected positions and delete bar are reset and the button icon is restored, so
                // the shown tab starts outside batch mode.
                if (isCheck) {
                    isCheck = false;
                    snapFragment.isChoiced = false;
                    snapFragment.positionList.clear();
                    snapFragment.il_delete.setVisibility(View.GONE);
                    _imgCheck.setBackgroundResource(R.drawable.choice);
                }
            } else {
                FragmentManager fragmentManager = LocalMediaActivity.this.getFragmentManager();
                FragmentTransaction frTransaction = fragmentManager.beginTransaction();
                if (snapFragment == null) {
                    snapFragment = new Frg_ImgActivity();
                }
                frTransaction.replace(R.id.ui_container, snapFragment);
                frTransaction.commitAllowingStateLoss();

                // Mirror case for showing snapshots: batch mode is switched off on the video
                // fragment through setCheckState, and its delete bar is hidden.
                if (isCheck) {
                    isCheck = false;
                    videoFragment.setCheckState(false);
                    videoFragment.il_delete.setVisibility(View.GONE);
                    _imgCheck.setBackgroundResource(R.drawable.choice);
                }
            }

        } catch (Exception e) {
            LogUtil.d(TAG, ExceptionsOperator.getExceptionInfo(e));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment references when the activity is destroyed.
        videoFragment = null;
        snapFragment = null;
    }

    @Override
    public void onClick(View v) {
        // Handles only the back and batch buttons; the tabs have their own listeners.
        switch (v.getId()) {
            case R.id.my_local_back:
                finish();
                break;
            case R.id.btn_check_img: {
                if (_localIndex == 0) {//视频
                    // Leaving batch mode on the video tab also clears the adapter's selected
                    // positions and refreshes the list so the check marks disappear.
                    if (isCheck) {//退出批量管理
                        isCheck = false;
                        videoFragment.setCheckState(false);
                        videoFragment.il_delete.setVisibility(View.GONE);
                        _imgCheck.setBackgroundResource(R.drawable.choice);
                        videoFragment._adapter.positionList.clear();
                        videoFragment._adapter.notifyDataSetChanged();
                    } else {//进入批量管理
                        isCheck = true;
                        videoFragment.setCheckState(true);
                        videoFragment.il_delete.setVisibility(View.VISIBLE);
                        _imgCheck.setBackgroundResource(R.drawable.cancelchoice);
                    }
                } else if (_localIndex == 1) {//抓图
                    // Leaving batch mode on the snapshot tab clears the fragment's own
                    // positionList and calls close on its list adapter instead of refreshing the
                    // list.
                    if (isCheck) {
                        isCheck = false;
                        _imgCheck.setBackgroundResource(R.drawable.choice);
                        snapFragment.isChoiced = false;
                        snapFragment.il_delete.setVisibility(View.GONE);
                        snapFragment.positionList.clear();
                        snapFragment._imgListViewAdapter.close();
                    } else {
                        // Entering batch mode only sets the flags, shows the delete bar and swaps
                        // the button icon to the cancel form.
                        isCheck = true;
                        snapFragment.isChoiced = true;
                        snapFragment.il_delete.setVisibility(View.VISIBLE);
                        _imgCheck.setBackgroundResource(R.drawable.cancelchoice);
                    }
                }
                break;
            }
        }
    }

}
