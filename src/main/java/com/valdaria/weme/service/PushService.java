package com.valdaria.weme.service;

import android.content.Context;

import com.valdaria.weme.WmLog;

/** Push messages: started with the SDK; it holds nothing here. */
public class PushService {
	private PushService() {
	}

	public static void initialize(Context context) {
		WmLog.d("PushService", "initialize");
	}
}
