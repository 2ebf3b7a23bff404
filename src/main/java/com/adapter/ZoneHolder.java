/*
 * Public holder for one row's text, image and container views.
 */
package com.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ZoneHolder{
	 public TextView zoneText;
	 public ImageView zoneImg;
	 public RelativeLayout zone;
}
