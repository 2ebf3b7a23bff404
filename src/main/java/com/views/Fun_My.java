/*
 * Builds the profile tab: it shows the saved user name and avatar, opens other activities by class
 * name from a list of setting rows, and offers a bottom sheet for logging out or quitting. The
 * constructor runs view binding, status bar setup, storage path setup, the config.ini copy and the
 * avatar load in that order, since each later step reads fields or Constants paths set by an
 * earlier one. setFilePath fills the shared Constants folder paths that copyAssetFile, OnMessage
 * and getHeadImg read. One dialog class serves both logout and exit, told apart by the logout
 * field, which must be set before the dialog is built.
 */
package com.views;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.APP;
import com.basic.CircleImageView;
import com.bumptech.glide.Glide;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.setting.SettingItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Fun_My extends XViewBasic {
    /**
     * Tag for the error logs written in OnMessage and ExitApp.
     */
    private String TAG = "Fun_InitMedia";
    /**
     * Fully qualified activity class names handed to forwardTo.
     */
    private static final String PER_DETAIL_HELP = "com.views.NewDetailHelp";
    private static final String PER_DETAIL_ABOUT = "com.views.NewDetailAbout";
    private static final String PRE_LOG_IN = "com.views.Login";
    private static final String PERSONAL_SETTING = "com.views.NewDetailEdit";

    Context context = null;
    public static int currentTab = 0;
    public TextView _localImg;
    public TextView _localVideo;
    View _lineImg, _lineVideo;
    public int _localIndex = 0;

    public TextView me_name;
    private String _img = "";
    public ImageView me_photo;
    private SettingItemView myPhoto, myShare, myFavorite, mySetting, myFeedback, aboutPrilalix;
    private Button exit;
    private RelativeLayout tipTop;

    public Fun_My(Activity activity, int rid, String _tag) {
        super(activity, rid, _tag);
        context = activity;

        // Must run first: setPaddingSmart below needs tipTop, which initView assigns.
        initView();

        StatusBarUtil.darkMode(activity);
        StatusBarUtil.setPaddingSmart(activity, tipTop);

        // setFilePath fills Constants.jniPath, which copyAssetFile reads, so this order must hold.
        String path = getFilePath();
        setFilePath(path);
        copyAssetFile();

        // Reads Constants.photosPath and me_photo, so it comes after both are set.
        getHeadImg();// 获取头像
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        tipTop = (RelativeLayout) findViewById(R.id.info_rl_top);

        me_photo = (CircleImageView) findViewById(R.id.me_photo);
        me_name = (TextView) findViewById(R.id.me_name);
        // The name comes from the user0 entry of the main activity's Info_Login preferences, the
        // same store getHeadImg reads for head_img.
        SharedPreferences preferences = APP.GetMainActivity()
                .getSharedPreferences("Info_Login",
                        Context.MODE_PRIVATE);
        if (preferences.getString("user0", "") != "") {
            me_name.setText(preferences.getString("user0", ""));
        }

        myPhoto = (SettingItemView) findViewById(R.id.me_myphoto);
        myShare = (SettingItemView) findViewById(R.id.me_myshare);
        myFavorite = (SettingItemView) findViewById(R.id.me_myfavorite);
        mySetting = (SettingItemView) findViewById(R.id.me_mysetting);
        myFeedback = (SettingItemView) findViewById(R.id.me_myfeedback);
        aboutPrilalix = (SettingItemView) findViewById(R.id.me_aboutmanniu);

        exit = (Button) findViewById(R.id.btn_exit_account);

        // The six rows and the exit button share this object as listener; onClick tells them apart
        // by view id.
        myPhoto.setOnClickListener(this);
        myShare.setOnClickListener(this);
        myFavorite.setOnClickListener(this);
        mySetting.setOnClickListener(this);
        myFeedback.setOnClickListener(this);
        aboutPrilalix.setOnClickListener(this);
        exit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_myphoto:
                forwardTo("com.views.local.LocalMediaActivity");
                break;
            case R.id.me_myshare:
                forwardTo("com.views.MyShareActivity");
                break;
            case R.id.me_myfavorite:
                // This row only shows a toast and opens nothing.
                Toast.makeText(context, "我的收藏", Toast.LENGTH_SHORT).show();
                break;
            case R.id.me_mysetting:
                forwardTo(PERSONAL_SETTING);
                break;
            case R.id.me_myfeedback:
                forwardTo(PER_DETAIL_HELP);
                break;
            case R.id.me_aboutmanniu:
                forwardTo(PER_DETAIL_ABOUT);
                break;
            case R.id.btn_exit_account:
                // Set before building the dialog, because its constructor picks the title from
                // this flag and shows itself at once.
                logout = true;
                _mydilog = new LogoutDilog(context, R.style.ActionSheet);
                break;
            default:
                break;
        }
    }

    /**
     * Starts an explicit intent for a class name inside this app's package; the name is a plain
     * string, so a mistyped one only fails at run time when startActivity finds no such activity.
     */
    private void forwardTo(String address) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(context, address);
        context.startActivity(intent);
    }

    /**
     * Returns the external storage root with a trailing slash when it is mounted, otherwise the
     * system data directory, for example "/data/".
     */
    private String getFilePath() {// 获取SD路径
        String path = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            path = Environment.getExternalStorageDirectory() + "/";
        } else {

            path = Environment.getDataDirectory() + "/";
        }
        return path;
    }

    @SuppressLint("SdCardPath")
    public void setFilePath(String path) {
        // The "/data/" fallback from getFilePath is swapped for the parent of getFilesDir(), so
        // every folder below sits in the app's data directory.
        if (path.equals("/data/")) {
            path = context.getFilesDir().getParent() + "/";// the app's own folder

        }
        // Each directory is the base path plus a fixed subfolder. For example,
        // "/storage/emulated/0/" gives "/storage/emulated/0/prilalix/images/". Only the photos
        // folder is created here; the jni folder is created in copyAssetFile.
        Constants.ImagePath = path + "prilalix/images/";
        Constants.RecordPath = path + "prilalix/records/";
        Constants.templatePath = path + "prilalix/template/";
        Constants.alarmsnapPath = path + "prilalix/alarmsnap/";
        Constants.temMP4Path = path + "prilalix/mp4/";
        Constants.jniPath = path + "prilalix/jni/";
        Constants.photosPath = path + "prilalix/photos/";
        File dir = new File(Constants.photosPath);
        // 判断文件夹不存在
        if (!dir.exists()) {
            dir.mkdirs();// 创建文件夹
        }
    }

    /**
     * The folder's File string drops the trailing slash of jniPath, so ".../prilalix/jni/" becomes
     * ".../prilalix/jni/config.ini" once "/config.ini" is appended.
     */
    public void copyAssetFile() {

        try {
            File dir = new File(Constants.jniPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String fn = dir + "/config.ini";
            // 复制Properties assets文件到手机上
            copyFileToSdcard(fn);

        } catch (Exception e) {

        }
    }

    /**
     * Copies the config.ini asset only when the target is missing, so an existing file is kept as
     * it is; the SDK is then pointed at the jni folder whether or not a copy happened, but not if
     * the copy threw.
     */
    private void copyFileToSdcard(String fileName) {
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                OutputStream myOutput = new FileOutputStream(fileName);
                InputStream myInput = APP.GetMainActivity().getAssets()
                        .open("config.ini");
                byte[] buffer = new byte[1024];
                int length = myInput.read(buffer);

                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read, up to 1024.
                while (length > 0) {
                    myOutput.write(buffer, 0, length);
                    length = myInput.read(buffer);
                }

                myOutput.flush();
                myInput.close();
                myOutput.close();
            }
            SDK.DeviceSDKSetConfig(Constants.jniPath);
        } catch (Exception e) {

        }
    }

    /**
     * Chooses logout (true) or quit (false); the dialog reads it both for its title and in
     * onClick.
     */
    private boolean logout;
    /**
     * Holds the latest dialog; the confirm handler dismisses through this field, which by then
     * refers to the shown instance.
     */
    private LogoutDilog _mydilog; // 退出提示框

    /** The exit variant of the sheet, for Main's back key. */
    void showExitDialog() {
        // Cleared before construction so the sheet takes the exit title and confirm quits.
        logout = false;
        _mydilog = new LogoutDilog(context, R.style.ActionSheet);
    }

    /**
     * Inner class, so it reads the outer logout flag and can call forwardTo.
     */
    class LogoutDilog extends Dialog implements View.OnClickListener {

        @SuppressLint("InflateParams")
        public LogoutDilog(Context context, int theme) {
            super(context, theme);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.new_logout_items, null);
            TextView title = (TextView) layout.findViewById(R.id.title);

            // The title is fixed here at construction; changing logout later does not retitle an
            // open sheet.
            if (logout) {
                title.setText(getContext().getString(R.string.logout_tip));
            } else {
                title.setText(getContext().getString(R.string.exit_tip));
            }

            // A minimum width far larger than a screen makes the layout stretch as wide as the
            // window allows.
            layout.setMinimumWidth(10000);

            Window w = getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.x = 0;
            final int cMakeBottom = -1000;
            // Together with BOTTOM gravity this keeps the sheet against the bottom edge of the
            // screen.
            lp.y = cMakeBottom;
            lp.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(lp);
            setCanceledOnTouchOutside(true);
            setContentView(layout);
            // Creating the dialog displays it; the buttons are found after setContentView, which
            // is what makes findViewById work.
            show();

            findViewById(R.id.logout_confirm).setOnClickListener(this);
            findViewById(R.id.logout_cancel).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logout_confirm:
                    // Logout tears down the SDK session with "play" and opens the login screen;
                    // the other branch finishes the main activity and calls ExitApp with "close",
                    // which ends the process.
                    if (logout) {
                        _mydilog.dismiss();
                        Main.Instance.ExitApp("play");

                        forwardTo(PRE_LOG_IN);
                    } else {
                        _mydilog.dismiss();
                        APP.GetMainActivity().finish();
                        Main.Instance.ExitApp("close");// 全部登出
                    }
                    break;
                case R.id.logout_cancel:
                    // Reset so a later sheet opened without setting the flag behaves as exit.
                    logout = false;
                    dismiss();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void OnMessage(Message msg) {
        try {
            switch (msg.what) {
                case 1001:
                    // Message 1001 reloads the avatar from the local photos folder; a missing file
                    // or one that fails to decode leaves the current image in place.
                    File dir = new File(Constants.photosPath + Constants.userHeadImg);
                    if (dir.exists()) {
                        Bitmap bt = BitmapFactory.decodeFile(Constants.photosPath + Constants.userHeadImg);// 本地图片
                        if (bt != null) {
                            me_photo.setImageBitmap(bt);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any exception is logged with its details instead of reaching the caller.
            LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(ex));
        }
    }

    /**
     * Logs out of the SDK before uninitialising it, then drops the cached device list under the
     * key userid + "_devices" (userid 42 gives "42_devices") and clears the shared Fun_Cloud
     * instance. Only "close" also ends the process; an exception skips the remaining steps and is
     * logged.
     */
    public void ExitApp(String type) {
        try {
            SDK.Logout();
            SDK.UnInit();
            Fun_Cloud.instance.cache.remove("" + Constants.userid + "_devices");
            Fun_Cloud.instance.cache = null;
            Fun_Cloud.instance = null;
            BaseApplication.getInstance().exitApp(type);
            if ("close".equals(type)) {
                System.exit(0);
            }
        } catch (Exception ex) {
            Log.e(TAG, ExceptionsOperator.getExceptionInfo(ex));
        }
    }

    SharedPreferences preferences;

    /**
     * When the stored head_img differs from Constants.userHeadImg the avatar is loaded from the
     * server, otherwise from the photos folder; for example a stored "a.jpg" and a current "b.jpg"
     * load hostUrl + "/images/users/b.jpg".
     */
    public void getHeadImg() {// 获取头像
        preferences = APP.GetMainActivity().getSharedPreferences("Info_Login",
                Context.MODE_PRIVATE);
        _img = preferences.getString("head_img", "");
        if (!_img.equals(Constants.userHeadImg)) {
            Glide.with(context)
                    .load(Constants.hostUrl + "/images/users/"
                            + Constants.userHeadImg).into(me_photo);
            Log.i("ddddggggggg", "net");
        } else {
            Glide.with(context)
                    .load(Constants.photosPath + Constants.userHeadImg)
                    .into(me_photo);
        }
    }
}
