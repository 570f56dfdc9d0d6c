package com.valdaria.weme.common;

import android.content.Context;

/** The SDK's own state: whether it is initialized, and the version it ships as. */
public class SdkManager {
	private static final String SDK_VERSION = "2.0.0";

	private static Context context = null;

	private SdkManager() {
	}

	public static void initialize(Context context) {
		SdkManager.context = context.getApplicationContext();
	}

	public static boolean isInitialized() {
		return context != null;
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}
}
