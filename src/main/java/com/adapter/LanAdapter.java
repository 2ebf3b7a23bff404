/*
 * A list adapter that shows one row per option string, marks the selected row with its own image,
 * and on a tap records the new selection and sends a configuration command to the current device
 * through SDK.ExtCommandReq. The type given at construction picks which setting a tap changes:
 * language (1), time zone (2) or image mirroring (3). The device session comes from the static
 * SETMainActivity.device, so that must be set before any row is tapped. The index field is shared
 * between getView and the click listeners, and notifyDataSetChanged after each change redraws the
 * marks.
 */
package com.adapter;

import P2P.SDK;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalix.prilalix.R;
import com.views.setting.SETMainActivity;

import java.util.List;

public class LanAdapter extends BaseAdapter{
	
	private Context context;
	private List<String> list; //选项列表
	/**
	 * Compared with each row position in getView; a value outside 0..count-1 leaves every row
	 * unmarked.
	 */
	private int index; //选中项索引
	private int type; //1:语言 2:时区 3:图像翻转
	/**
	 * Only the five-argument constructor sets channel; with the four-argument one it stays 0, and
	 * type 3 commands then send channel 0.
	 */
	private int channel;
	public int getIndex() {
		return index;
	}
	/**
	 * Redraws the list so the mark moves to the new index at once.
	 */
	public void setIndex(int index) {
		this.index = index;
		notifyDataSetChanged();
	}

	/**
	 * The list is stored by reference, so later changes to it by the caller show up on the next
	 * redraw.
	 */
	public  LanAdapter(Context context, List lanList, int languageIndex, int type){
		this.context = context;
		this.list = lanList;
		this.index = languageIndex;
		this.type = type;
	}
	public  LanAdapter(Context context, List lanList, int languageIndex, int type,int channel){
		this.context = context;
		this.list = lanList;
		this.index = languageIndex;
		this.type = type;
		this.channel = channel;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
      
	 /**
	  * Per-row cache of the looked-up views, stored with setTag so a recycled row skips
	  * findViewById.
	  */
	 class ZoneHolder{
		 TextView zoneText;
		 ImageView zoneImg;
		 RelativeLayout zone;
	 }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ZoneHolder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.setting_zone_item, null);
			holder = new ZoneHolder();
			holder.zoneText = (TextView) convertView.findViewById(R.id.tv_zoneText);
			holder.zoneImg = (ImageView) convertView.findViewById(R.id.iv_zoneImg);
			holder.zone = (RelativeLayout) convertView.findViewById(R.id.zone);
			convertView.setTag(holder); 
		}else{
			holder = (ZoneHolder) convertView.getTag();
		}
		
		holder.zoneText.setText(list.get(position));
		// Reset to the unselected image first, because a recycled row may still show the mark from
		// the item it displayed before.
		holder.zoneImg.setImageResource(R.drawable.st_unchoose);
		if(position == index){
			holder.zoneImg.setImageResource(R.drawable.st_language);
		}
		final ZoneHolder holder1 = holder;
		// Replaced on every bind, so the listener always captures the position of the item the row
		// shows now.
		holder.zone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selection changes before any command is sent, and no send result is checked,
				// so the mark moves even if the device never applies it.
				index = position;
				//设置语言获取配置信息
				if(type == 1){
					String tempLang = holder1.zoneText.getText().toString();
					// Only while the app language is "zh" and the tapped text equals language_cn
					// is the displayed name swapped for the token the command sends; every other
					// name is sent as shown.
					if(com.utils.Constants.language.equals("zh")){
						if(tempLang.equals(com.utils.Constants.language_cn)){
							tempLang = "SimpChinese";
						}
					
					}
					String szJsonState = "{\"id\":154,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"Language\",\"table\":\""+tempLang+"\"}}";
				    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
				    		   szJsonState.getBytes(), szJsonState.getBytes().length);
				}else if(type == 2){
					// The time zone is sent as the row position, so the list order must match the
					// device's zone table: tapping the third row sends "table":2.
					String szJsonState = "{\"id\":156,\"method\":\"configManager.setConfig\",\"params\":{\"name\":\"NTP.TimeZone\",\"table\":"+position+"}}";
				    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
				    		   szJsonState.getBytes(), szJsonState.getBytes().length);
					Log.i("andy", "发送设置时区请求！");
				}else if(type ==3){
					// Position 1 turns mirroring on; every other position turns it off. Each
					// branch sends three commands, for the general, night and normal video
					// options, each with its own id.
					if(position == 1){
					String szJsonState = "{\"id\":170,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+channel+",\"name\":\"VideoInOptions[0].Mirror\",\"table\":true}}";
					String szJsonState1 = "{\"id\":1701,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+channel+",\"name\":\"VideoInOptions[0].NightOptions.Mirror\",\"table\":true}}";
					String szJsonState2 = "{\"id\":1702,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+channel+",\"name\":\"VideoInOptions[0].NormalOptions.Mirror\",\"table\":true}}";
				    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
				    		   szJsonState.getBytes(), szJsonState.getBytes().length);
				    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
				    		   szJsonState1.getBytes(), szJsonState1.getBytes().length);
				    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
				    		   szJsonState2.getBytes(), szJsonState2.getBytes().length);
					}else{
						String szJsonState = "{\"id\":158,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+channel+",\"name\":\"VideoInOptions[0].Mirror\",\"table\":false}}";
						String szJsonState1 = "{\"id\":1581,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+channel+",\"name\":\"VideoInOptions[0].NightOptions.Mirror\",\"table\":false}}";
						String szJsonState2 = "{\"id\":1582,\"method\":\"configManager.setConfig\",\"params\":{\"channel\":"+channel+",\"name\":\"VideoInOptions[0].NormalOptions.Mirror\",\"table\":false}}";
					    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
					    		   szJsonState.getBytes(), szJsonState.getBytes().length);
					    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
					    		   szJsonState1.getBytes(), szJsonState1.getBytes().length);
					    SDK.ExtCommandReq( 1, SETMainActivity.device.sid,
					    		   szJsonState2.getBytes(), szJsonState2.getBytes().length);
						}
					Log.i("andy", "发送设置图像旋转请求！============="+position);
				}
				
				notifyDataSetChanged();
			}
		});
		
		
		
		return convertView;
	}

}
