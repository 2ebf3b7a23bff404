/*
 * Holds the process-wide application object. onCreate stores it in a static that getInstance
 * returns, sets up the image loader with its default configuration, and registers lifecycle
 * callbacks. Activities join the tracked list only through addActivity. They leave it when
 * destroyed, through finishActivity, or when exitApp runs. A video Handler is kept for whichever
 * screen sets it.
 */
package com.views;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/** Keeps the open activities so they can all be closed at log out or exit. */
public class BaseApplication extends Application {
	private static BaseApplication instance;
	private final List<Activity> _activities = new ArrayList<Activity>();
	private Handler _videoHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity a) {
				// An activity never passed to addActivity is not in the list, and remove then does
				// nothing.
				_activities.remove(a);
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}
		});
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		// The contains check keeps each activity in the list once, so a second call for the same
		// screen is ignored.
		if (!_activities.contains(activity)) {
			_activities.add(activity);
		}
	}

	public List<Activity> getActivityStack() {
		return new ArrayList<Activity>(_activities);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			_activities.remove(activity);
			activity.finish();
		}
	}

	/** "play" (log out) and "close" (quit) both finish every tracked activity. */
	public void exitApp(String type) {
		// Looping over a copy means removals by the destroy callback or by finishActivity can't
		// change the list in the middle of the loop.
		for (Activity a : getActivityStack()) {
			a.finish();
		}
		// This empties the list at once, without waiting for each finished activity's destroy
		// callback.
		_activities.clear();
	}

	/** The live player's handler for the camera's record lists (SendJsonPck action 106). */
	public void setVideoHandler(Handler handler) {
		_videoHandler = handler;
	}

	public Handler getVideoHandler() {
		return _videoHandler;
	}
}
