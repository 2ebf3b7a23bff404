/*
 * A settings row inflated from setting_item_view1 that shows a left label and icon and a right
 * text and icon, all set from combinationView attributes in the constructor. Callers can later
 * change the right text, read it back, or recolor the left label.
 */
package com.views.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;

public class SettingItemView extends RelativeLayout 
{

	private TextView tv_left,tv_right;
	
	private ImageView iv_left,iv_right;
	
	private String left,right;
	
	private int image,rightImage;
	
	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Indices 1 and 2 are the left and right texts and 3 and 4 the icon resource ids, -1 when
		// absent; a missing text leaves the layout's own text in place.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.combinationView);
		left = typedArray.getString(1);
		right = typedArray.getString(2);
		image = typedArray.getResourceId(3, -1);
		rightImage = typedArray.getResourceId(4, -1);
		typedArray.recycle();
		LayoutInflater.from(context).inflate(R.layout.setting_item_view1, this);
		tv_left = (TextView) findViewById(R.id.tv_left);
		tv_right = (TextView) findViewById(R.id.tv_right);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		if(left!=null){
			tv_left.setText(left);
		}
		if(right!=null){
			tv_right.setText(right);
		}
		iv_left.setImageResource(image);
		iv_right.setImageResource(rightImage);
	}
	
	public void setRightText(String text){
		tv_right.setText(text);
	}
	
	/**
	 * Returns whatever the right TextView currently shows, whether it came from the attribute or
	 * from setRightText.
	 */
	public String getRightText(){
		return tv_right.getText().toString();
	}
	
	public void setTextColor(int color)
	{
		tv_left.setTextColor(color);
	}
	
}
