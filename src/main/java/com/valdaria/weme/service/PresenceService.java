package com.valdaria.weme.service;

import android.content.Context;

import com.valdaria.weme.WmLog;

/** The presence connection: started with the SDK and stopped on suspend; it holds nothing here. */
public class PresenceService {
	private PresenceService() {
	}

	public static void initialize(Context context) {
		WmLog.d("PresenceService", "initialize");
	}

	public static void stop() {
		WmLog.d("PresenceService", "stop");
	}
}
