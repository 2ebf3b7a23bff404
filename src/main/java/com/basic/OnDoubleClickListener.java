package com.basic;

import android.view.View;

/**
 * 双击接口
 */
public interface OnDoubleClickListener {
	/**
	 * 双击事件
	 * 
	 * @param v
	 */
	public void OnDoubleClick(View v);

	/**
	 * 单击事件
	 * 
	 * @param v
	 */
	public void OnSingleClick(View v);
}
