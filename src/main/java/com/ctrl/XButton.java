/*
 * A Button subclass that adds only setImageDrawableTop, which sets one drawable resource above the
 * text.
 */
package com.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button with an icon above its text.
 */
public class XButton extends Button {

	public XButton(Context context) {
		super(context);
	}

	public XButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 设置顶部图标
	public void setImageDrawableTop(int resId) {
		// Zeros clear the left, right and bottom drawables; the top drawable gets its intrinsic
		// size as bounds.
		setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}
}
