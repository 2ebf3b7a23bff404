/*
 * An EditText with only the inflation constructor, so it can be built only from a layout.
 */
package com.views.country;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The country search box. */
public class ClearEditText extends EditText {
	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
