// Stand-in for Google Analytics v3 (not served): keeps the fields set and logs each hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker() {
	}

	// Le champ est gardé et repris dans chaque hit suivant (ex. "&cd" : nom de l'écran)
	public void set(String key, String value) {
		fields.put(key, value);
	}

	// Le hit porte les champs gardés, complétés par ceux du hit ; il est écrit dans le log
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		// Only logs the hit, while the library sends it to Google Analytics.
		Log.i("GAv3", "hit " + hit);
	}
}
