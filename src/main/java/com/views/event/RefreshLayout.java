package com.views.event;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * The pull-down / pull-up layout of the device and event lists: SwipeRefreshView under the name the
 * tabs use. It also gives the newer SwipeRefreshLayout setters the tabs call, which the support-v4
 * 19.1.0 class lacks.
 */
public class RefreshLayout extends SwipeRefreshView {

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 19.1.0 takes exactly four colour resources.
	public void setColorSchemeResources(int c1, int c2, int c3, int c4) {
		setColorScheme(c1, c2, c3, c4);
	}

	// 19.1.0 draws a bar under the top edge and has no circle to colour.
	public void setProgressBackgroundColorSchemeResource(int colorRes) {
	}

	// 19.1.0 keeps the distance private; it computes it only while it is still -1.
	public void setDistanceToTriggerSync(int distance) {
		try {
			Field f = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
			f.setAccessible(true);
			f.setFloat(this, distance);
		} catch (Exception e) {
		}
	}
}
