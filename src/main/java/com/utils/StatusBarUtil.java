/*
 * Lets windows draw under a translucent status bar and grows title bars to clear it. Screens call
 * darkMode, then setPaddingSmart on their top bar.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/** Draws the app under a translucent status bar and pads title bars below it. */
public class StatusBarUtil {
	public static void darkMode(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// A missing dimension gives 0, which leaves padding and height unchanged.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static void setPaddingSmart(Context context, View view) {
		if (view == null) {
			return;
		}
		int h = getStatusBarHeight(context);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Only a fixed height grows, because wrap_content and match_parent are negative. Each call
		// adds the height again.
		if (lp != null && lp.height > 0) {
			lp.height += h;
		}
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + h, view.getPaddingRight(), view.getPaddingBottom());
	}
}
