/*
 * Callback receiving a downloaded bitmap with its URL and target ImageView.
 */
package com.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
	public void onDownloadSucc(Bitmap bit, String imgUrl, ImageView iv);
}
