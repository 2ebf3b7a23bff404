/*
 * A settings row inflated from setting_item_view2, with a label, a left icon and a right switch
 * icon, all read from combinationView attributes in the constructor. The switch icon's starting
 * on/off look comes from the view's tag, and setRightImg replaces it later.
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

public class SettingItemSwitch extends RelativeLayout 
{

	private TextView tv_left;
	
	private ImageView iv_left,iv_right;
	
	private String left;
	
	private int image,rightImage;
	
	private boolean breath = false;
	
	public SettingItemSwitch(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		// Index 1 gives the label, and 3 and 4 give the left and right icon resource ids, each -1
		// when absent.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.combinationView);
		left = typedArray.getString(1);
		image = typedArray.getResourceId(3, -1);
		rightImage = typedArray.getResourceId(4, -1);
		typedArray.recycle();
		LayoutInflater.from(context).inflate(R.layout.setting_item_view2, this);
		tv_left = (TextView) findViewById(R.id.textView1);
		iv_left = (ImageView) findViewById(R.id.imageView1);
		iv_right = (ImageView) findViewById(R.id.imageView2);
		if(left!=null){
			tv_left.setText(left);
		}
		iv_left.setImageResource(image);
		iv_right.setImageResource(rightImage);
		
		// a missing or empty tag counts as "on"
		Object tag = getTag();
		String onORoff = tag == null ? null : tag.toString();
		// Any other tag value, such as "off", shows the off drawable; either branch replaces the
		// rightImage set just above.
		if("on".equals(onORoff) || onORoff==null || "".equals(onORoff)){
			iv_right.setImageResource(R.drawable.st_switch_on);
		}else{
			iv_right.setImageResource(R.drawable.st_switch_off);
		}
	}
	
	public void setRightImg(int img){
		iv_right.setImageResource(img);
	}
	
}
