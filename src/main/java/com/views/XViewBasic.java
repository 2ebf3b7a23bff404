package com.views;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A tab's view inside Main: the container with the given view id. Registered under that id so that
 * APP.SendMsg can reach it.
 */
public abstract class XViewBasic implements View.OnClickListener {
	private static final Map<Integer, XViewBasic> _views = new HashMap<Integer, XViewBasic>();
	public Activity ACT;
	protected View _view;
	protected int _viewId;
	protected String _tag;

	public XViewBasic(Activity activity, int viewId, String tag) {
		ACT = activity;
		_viewId = viewId;
		_tag = tag;
		_view = activity.findViewById(viewId);
		_views.put(viewId, this);
	}

	public static XViewBasic GetView(int viewId) {
		return _views.get(viewId);
	}

	public View findViewById(int id) {
		return _view.findViewById(id);
	}

	@Override
	public void onClick(View v) {
		onClick(v.getId());
	}

	protected void onClick(int id) {
	}

	public void OnMessage(Message msg) {
	}

	protected void OnVisibility(int visibility) {
		_view.setVisibility(visibility);
	}
}
