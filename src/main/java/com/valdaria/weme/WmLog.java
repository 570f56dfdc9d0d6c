/*
 * Thin static wrappers that pass the SDK's tag and message straight to android.util.Log at debug,
 * info or error level.
 */
package com.valdaria.weme;

import android.util.Log;

/** The SDK's log, over android.util.Log. */
public class WmLog {
	private WmLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
