/*
 * Binds a list of SubUserBean entries to rows that show a name, a permission summary, a share time
 * and a picture. getView reuses row views through ViewHolder and loads each picture with Universal
 * Image Loader, using the options built in the constructor. getStatus and reverseSort turn each
 * entry's integer state into a comma-separated list of permission labels.
 */
package com.views.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.SubUserBean;
import com.prilalix.prilalix.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class MyShareSubAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<SubUserBean> subUserList;
	/**
	 * Images show lock_bg3 while loading, when the URL is empty, and when loading fails; they are
	 * cached in memory, decoded as RGB_565, stretched to fit the view, and faded in over 100 ms.
	 */
	DisplayImageOptions options;
	/**
	 * The array is static, so all adapter instances share it; each constructor call refills the
	 * first five labels from the given context's resources, and index 5 stays empty.
	 */
	private static String[] status = new String[]{"","","","","",""};
	
	public MyShareSubAdapter(Context context,List<SubUserBean> list){
		this.context = context;
		this.subUserList = list;
		this.inflater = LayoutInflater.from(context);
		status[0] = context.getResources().getString(R.string.share_authority_preview);
		status[1] = context.getResources().getString(R.string.share_authority_tfcard);
		status[2] = context.getResources().getString(R.string.share_authority_cloud);
		status[3] = context.getResources().getString(R.string.share_authority_talk);
		status[4] = context.getResources().getString(R.string.share_authority_push);
		
		options = new  DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.lock_bg3)
		.showImageForEmptyUri(R.drawable.lock_bg3)
		.showImageOnFail(R.drawable.lock_bg3) 
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(100))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are inflated and looked up only for a new row; a recycled row gets its
		// holder back from the view's tag.
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_share_item_item, null);
			viewHolder.friendName = (TextView) convertView.findViewById(R.id.tv_friendname);
			viewHolder.status = (TextView) convertView.findViewById(R.id.tv_status);
			viewHolder.shareTime = (TextView) convertView.findViewById(R.id.tv_sharedate);
			viewHolder.shareImage = (ImageView) convertView.findViewById(R.id.iv_share);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.friendName.setText(subUserList.get(position).getUsername());
		viewHolder.status.setText(getStatus(subUserList.get(position).getState()));
		viewHolder.shareTime.setText(subUserList.get(position).getShareTime());
		// The image view is tagged with the current row's URL on every bind.
		viewHolder.shareImage.setTag(subUserList.get(position).getImageUrl());
		
		if(subUserList.get(position).getImageUrl()!=null){
			ImageLoader.getInstance().displayImage(subUserList.get(position).getImageUrl(),
				viewHolder.shareImage,options);
		} else {
			// a recycled row drops the last row's picture (and its pending load) for the placeholder
			ImageLoader.getInstance().displayImage(null, viewHolder.shareImage, options);
		}
		return convertView;
	}
	

	// Each set bit of the state, lowest first, adds the matching permission label.
	public String getStatus(int state){
		// For example, state 5 gives binary "101", which reversed is still "101", so bits 0 and 2
		// add the preview and cloud labels and the trailing comma is removed. State 0 gives "0",
		// which adds nothing and returns an empty string.
		StringBuffer buffer = new StringBuffer();
		String binary = Integer.toBinaryString(state);
		// Integer.toBinaryString puts the highest bit first, so the string is reversed to make
		// index i match bit i.
		String reverse = reverseSort(binary);
		for(int i=0; i<reverse.length(); i++){
			if(reverse.substring(i, i+1).equals("1")){
				buffer.append(status[i]+",");
			}else{
				buffer.append("");
			}
		}
		String strStatus = buffer.toString().trim();
		if(strStatus.endsWith(",")){
			strStatus = strStatus.substring(0, strStatus.length()-1);
		}
		return strStatus;
	}
	
	/**
	 * Builds the reversed string one character at a time, so "110" becomes "011" and an empty
	 * string stays empty.
	 */
	public static String reverseSort(String origin){
		String reverse = "";
		for(int i=origin.length()-1; i>-1;i--){
			reverse += String.valueOf(origin.charAt(i));
		}
		return reverse;
	}

	public int getCount() {
		return subUserList.size();
	}

	public Object getItem(int position) {
		return subUserList.get(position);
	}

	public long getItemId(int position) {
		// The id is simply the position, so an id changes whenever the list is reordered.
		return position;
	}
	
	/**
	 * Keeps a row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder{
		ImageView shareImage;
		TextView friendName;
		TextView status;
		TextView shareTime;	
	}

}
