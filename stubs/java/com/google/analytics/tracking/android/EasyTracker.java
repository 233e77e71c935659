// Stand-in for Google Analytics v3 (not served): one tracker for the app, logs activity starts and stops.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		// Only logs; the library's EasyTracker also reports the start to Google Analytics.
		Log.i("GAv3", "start " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i("GAv3", "stop " + activity.getClass().getName());
	}
}
