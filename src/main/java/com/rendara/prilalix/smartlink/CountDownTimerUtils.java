package com.rendara.prilalix.smartlink;

import android.os.CountDownTimer;

/**
 * Count-down of the connecting screen: onTick every interval, onFinish when the time is up.
 */
public abstract class CountDownTimerUtils extends CountDownTimer {

	public CountDownTimerUtils(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
