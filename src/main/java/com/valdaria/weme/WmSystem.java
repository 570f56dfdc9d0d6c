package com.valdaria.weme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class WmSystem {
	private static final String PREFS = "weme_system", DEVICE_KEY = "deviceKey";

	private WmSystem() {
	}

	/** A key of this device: made once and kept in the app's preferences. */
	public static synchronized String getDeviceKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = prefs.getString(DEVICE_KEY, null);
		if (key == null) {
			key = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_KEY, key).apply();
		}
		return key;
	}
}
