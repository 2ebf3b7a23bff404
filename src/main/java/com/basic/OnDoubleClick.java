/*
 * Turns plain clicks on a view into single or double click callbacks. A first click clears the
 * flag and starts a thread that sleeps 350 ms. A second click inside that window restores the flag
 * and fires OnDoubleClick; otherwise the thread restores it and posts to a Handler that calls
 * OnSingleClick.
 */
package com.basic;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * 双击
 *
 */
public class OnDoubleClick {
	/**
	 * 到时候直接调用她
	 * @param view
	 * @param listener
	 */
	public static void registerDoubleClickListener(View view,
			final OnDoubleClickListener listener) {
		if (null != listener)
			view.setOnClickListener(new View.OnClickListener() {
				private static final int DOUBLE_CLICK_TIME = 350;// 双击时间间隔
				private boolean waitDouble = true;

				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						listener.OnSingleClick((View) msg.obj);// 调用单击事件
					}
				};

				@Override
				public void onClick(final View v) {
					if (waitDouble) {// 如果是单击
						waitDouble = false;// 下一次则----认为是双击
						new Thread() {
							// 模拟双击间隔时间
							public void run() {
								try {
									Thread.sleep(DOUBLE_CLICK_TIME);// 双击时间间隔
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Example: clicks at 0 and 200 ms give one double click, while a
								// lone click at 0 gives a single click near 350 ms.
								if (!waitDouble) {// 如果是长时间的单击，则认为是单击事件
									waitDouble = true;
									Message msg = handler.obtainMessage();
									msg.obj = v;
									handler.sendMessage(msg);// 传递点击事件
								}
							}
						}.start();
					} else { // 如果认为是双击事件
						waitDouble = true;
						listener.OnDoubleClick(v);// 调用双击事件
					}
				}
			});
	}
}
