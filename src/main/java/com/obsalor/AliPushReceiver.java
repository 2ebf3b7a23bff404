/*
 * Handles a tap on a push notification by stopping any live or recorded playback, closing every
 * open activity except the main one, and switching the main activity to view 1 with an event
 * message. The shared flag in Constants is raised only while live playback is being stopped and
 * cleared at the end.
 */
package com.obsalor;

import android.app.Activity;
import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.BaseApplication;
import com.views.Fun_RecordPlay;
import com.views.opengl.Fun_RealPlayerOpenGL;
import com.views.opengl.yuv.Fun_RealPlayerMultiOpenGL;

public class AliPushReceiver extends MessageReceiver {
	
	@Override
	protected void onNotificationOpened(Context context, String title, String summary,
			String extraMap) {
		/* 点击状态栏通知栏进入软件 */
		try {
			if (Fun_RealPlayerOpenGL.instance != null && Fun_RealPlayerOpenGL.isPlay) {
				// Raised before stop() so code running during the stop can tell it was triggered
				// by opening a notification.
				Constants._isOnclickOpened = true;
				Fun_RealPlayerOpenGL.instance.stop();
			} else if (Fun_RealPlayerMultiOpenGL.instance != null) {
				Fun_RealPlayerMultiOpenGL.instance.exitDeleteDevice();
			}
			if (Fun_RecordPlay.instance != null) {
				Fun_RecordPlay.instance.stop();
			}
			// Returning here also skips the superclass callback at the end.
			if(APP.GetMainActivity() == null){
				return;
			}
			// 关闭除主界面以外的所有界面
			for (Activity activity : BaseApplication.getInstance()
					.getActivityStack()) {
				// Activities are matched by their local class name string, so only the main screen
				// survives.
				if (!activity.getLocalClassName().equals("com.views.Main")) {
					activity.finish();
				}
			}
			APP.GetMainActivity().ShowXView(1);
			APP.GetMainActivity().resetToolbarButton(1);
			APP.SendMsg(R.id.fun_event, 1004, 0);
			Constants._isOnclickOpened = false;
		} catch (Exception e) {
			LogUtil.e("AliPushReceiver",
					ExceptionsOperator.getExceptionInfo(e));
		}
		super.onNotificationOpened(context, title, summary, extraMap);
	}
}
