/*
 * Holds app-wide static state that screens read and overwrite: server addresses, request keys,
 * language, the logged-in user, the shared-device list, storage folders, player flags and the
 * event search window. The fields are plain statics with no locking, and
 * FileUtil.getUserSonForDevice replaces _subUserList from a background thread.
 */
package com.utils;

import com.basic.Local;
import com.bean.SubUserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Values shared across the app: server addresses, the logged-in user, storage paths and player state.
 */
public class Constants {
	// servers; the country screen and Login replace them with the chosen region's
	public static String hostUrl = "http://ets.vendor.example:9053";
	public static String ETShostUrl = "http://ets.vendor.example:9053";
	public static String TempHostUrl = "http://ets.vendor.example:9053";
	public static String IDMhostUrl = "http://ets.vendor.example:9053";
	public static String ETS_info = "ets.vendor.example:9053";
	/**
	 * FileUtil puts apikey into every signed parameter map and appends apisecret after the sorted
	 * values before taking the MD5.
	 */
	public static String apikey = "prilalix_android";
	public static String apisecret = "prilalix_android_secret";
	public static String LOCAL = Local.CN;
	/**
	 * Set once at class load from the default locale: any language starting with "zh" gives "zh",
	 * everything else "en". A later locale change has no effect unless the field is reassigned.
	 */
	public static String language = java.util.Locale.getDefault().getLanguage().startsWith("zh") ? "zh" : "en";
	public static String language_cn = "简体中文";
	public static int netWakeType = 1;

	// logged-in user
	public static String userid = "";
	public static String userName = "";
	public static String userHeadImg = "";
	public static String session_Id = "";
	public static int sessionId = 0;
	/**
	 * Starts empty and is replaced as a whole, not edited, after a successful shared-device reply.
	 */
	public static List<SubUserBean> _subUserList = new ArrayList<SubUserBean>();

	// storage, set by Fun_My.setFilePath
	public static String ImagePath = "";
	public static String RecordPath = "";
	public static String templatePath = "";
	public static String alarmsnapPath = "";
	public static String temMP4Path = "";
	public static String jniPath = "";
	public static String photosPath = "";

	// record file P2P types
	public static final int P2PType_VVNAT = 0;
	public static final int P2PType_MN = 1;

	// player state
	public static int deviceType = 0;
	public static String evt_video = "";
	public static int evt_vsize = 0;
	public static int evt_ManufacturerType = 0;
	public static String devName = "";
	public static boolean _isAlarmOpen = true;
	public static boolean _isOnclickOpened = false;
	public static boolean isOpenSound = false;
	public static boolean isOpenTalk = false;
	public static boolean devNameIsChanged = false;
	public static String devNameIsChangedSid = "";

	// event search window
	public static String startYMD = "";
	public static String startHMS = "";
	public static String endYMD = "";
	public static String endHMS = "";
}
