/*
 * Stands in for CircleProgressBar of natasam/android-progressviewslib (copied into the app under
 * this package), which no registry serves. ChannelActivity only declares a field of this type.
 */
package com.rendara.natasa.progressviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
