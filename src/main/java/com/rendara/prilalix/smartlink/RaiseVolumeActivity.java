/*
 * Shows the smart-link step that asks the user to raise the volume. The prompt sound starts in
 * each onResume and its player is released in onPause. Back returns to the yellow-light check and
 * Next goes on to Wi-Fi login; the "no sound" link opens a help dialog.
 */
package com.rendara.prilalix.smartlink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.setting.CustomDialog;

public class RaiseVolumeActivity extends Activity implements View.OnClickListener{
	private ImageView btnRaiseVolumeBack;
	private Button btnNext;
	private MediaPlayer mp;
	private CustomTextView noSound;
	private RelativeLayout tops;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sl_activity_raise_volume);
		tops = (RelativeLayout)findViewById(R.id.top);
		StatusBarUtil.darkMode(this);
		StatusBarUtil.setPaddingSmart(this, tops);
		btnRaiseVolumeBack = (ImageView)findViewById(R.id.btnRaiseVolumeBack);
		btnNext = (Button)findViewById(R.id.btnNext);	
		noSound = (CustomTextView) findViewById(R.id.noSound);
		noSound.setOnClickListener(this);
		btnRaiseVolumeBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		BaseApplication.getInstance().addActivity(this);
	}
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id){
		case R.id.btnRaiseVolumeBack:
			// finish() runs before startActivity, so this page leaves the back stack and
			// navigation moves forward only through explicit screens.
			finish();
			startActivity(new Intent(this,CheckYellowLightActivity.class));
			break;
		case R.id.btnNext:
			finish();
			startActivity(new Intent(this,WifiLoginActivity.class));
			break;
		case R.id.noSound:
				Dialog dialog;
				// Picks the Chinese or the English help image from the current language code.
				if(Constants.language.equals("zh")){
					 dialog = new CustomDialog(this, getResources().getString(R.string.sl_no_sound),R.drawable.sl_raise_volumn);
				}else{
					 dialog = new CustomDialog(this, getResources().getString(R.string.sl_no_sound),R.drawable.sl_raise_volumn_en);
				}
				dialog.show();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		playMySound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here and clearing the field lets the next onResume create a fresh player.
		if(mp !=null){
			mp.release();
			mp = null;
		}
	}
	
	private void playMySound() {
		if(mp !=null) {
			mp.stop();
		}
		// Replaces any earlier player; the listeners below free this one when playback ends or
		// fails.
		mp = MediaPlayer.create(this, R.raw.raise_volume);
		mp.start();
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				player.release();
				return false;
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// This mp is the callback's own parameter, the player that just finished, not the
				// field.
				mp.release();
			}
		});
	}
}
