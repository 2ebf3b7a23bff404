package com.ctrl;

import android.view.View;

/**
 * Item clicks of an XListAdapter list.
 */
public interface IXList {
	public void OnClickedItem(XListAdapter parent, View item, int position, Object obj);
}
