package com.ctrl;

import android.widget.BaseAdapter;

/**
 * List adapter that keeps the index of the selected row.
 */
public abstract class XListAdapter extends BaseAdapter {
	public int selectIndex = -1;
}
