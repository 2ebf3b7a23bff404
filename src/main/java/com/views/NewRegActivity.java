package com.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry of Login's "register" and "forgot password" links (extra "type": "register" or "retrievePwd").
 * Both go through the e-mail screen with the type handed on; this activity shows nothing itself.
 */
public class NewRegActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, NewRegMailActivity.class);
		intent.putExtra("type", getIntent().getStringExtra("type"));
		startActivity(intent);
		finish();
	}
}
