/*
 * A clickable ImageView that switches between two image resources as its pressed state changes,
 * once SetImages has given it a non-zero normal image.
 */
package com.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button with two images: the second one is shown normally, the first one while it is
 * pressed.
 */
public class XImageBtn extends ImageView {
	private int _imgDown = 0;
	private int _imgNormal = 0;

	public XImageBtn(Context context) {
		super(context);
		setClickable(true);
	}

	public XImageBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public XImageBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	public void SetImages(int imgDown, int imgNormal) {
		_imgDown = imgDown;
		_imgNormal = imgNormal;
		// Shows the image for the current state right away, so a call made while pressed shows the
		// down image.
		setImageResource(isPressed() ? _imgDown : _imgNormal);
	}

	@Override
	public void setPressed(boolean pressed) {
		// changed is taken before super.setPressed updates the state, so repeated calls with the
		// same value do not reload the resource.
		boolean changed = pressed != isPressed();
		super.setPressed(pressed);
		// 按下时显示第一张图
		if (changed && _imgNormal != 0) {
			setImageResource(pressed ? _imgDown : _imgNormal);
		}
	}
}
