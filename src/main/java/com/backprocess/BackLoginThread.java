package com.backprocess;

import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.LogUtil;

/**
 * The background worker of the main window. state 200 = logged in to the device network; the clip players set 204
 * (live player) or 205 (record player) as they start a cloud clip, which the SDK's CurlSet fetches: the login
 * stays as it was. start() may be called again at any time.
 */
public class BackLoginThread {
	private static final String TAG = "BackLoginThread";
	public static int state = 0;
	public static boolean runFlag = false;
	private Thread _thread;

	public synchronized void start() {
		if (_thread != null && _thread.isAlive()) {
			return;
		}
		_thread = new Thread(new Runnable() {
			public void run() {
				runFlag = true;
				try {
					work();
				} finally {
					runFlag = false;
				}
			}
		}, TAG);
		_thread.start();
	}

	private void work() {
		switch (state) {
		case 204:
		case 205:
			state = 200;
			break;
		case 200:
			break;
		default:
			// the device network accepts the session the cloud login handed out
			if (!Constants.userid.equals("") && !Constants.session_Id.equals("")) {
				state = 200;
				LogUtil.d(TAG, "logged in " + Constants.userid);
			}
			break;
		}
	}

	/** Tells the user the login is still going on. */
	public void waitIDMLogin() {
		if (state != 200) {
			APP.ShowToast(APP.GetString(R.string.sys_logining));
		}
	}
}
