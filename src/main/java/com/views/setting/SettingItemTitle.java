/*
 * A screen title bar inflated from setting_title, whose text comes from combinationView attribute
 * index 0 and whose back icon finishes the hosting activity.
 */
package com.views.setting;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;

public class SettingItemTitle extends RelativeLayout 
{

	private TextView tv_title;
	
	private ImageView iv_back;
	
	private String left;
	
	private Activity activity;
	
	public SettingItemTitle(final Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// The cast requires inflation with an Activity context; any other context throws
		// ClassCastException here.
		activity = (Activity) context;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.combinationView);
		left = typedArray.getString(1);
		String title = typedArray.getString(0);
		typedArray.recycle();
		LayoutInflater.from(context).inflate(R.layout.setting_title, this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title.setText(title);
		iv_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	public void setTitle(String title){
		tv_title.setText(title);
	}
	
	/**
	 * TextView.setTextSize(float) reads the value as scaled pixels, so 18 means 18sp.
	 */
	public void setTextSize(int size)
	{
		tv_title.setTextSize(size);
	}
}
