package com.valdaria.weme.common;

import android.os.Handler;
import android.os.Looper;

/** Posts work to the main looper, where callbacks and views run. */
public class UiThreadManager {
	private UiThreadManager() {
	}

	public static void runOnUiThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
