package com.valdaria.weme.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class AppUtil {
	private AppUtil() {
	}

	/** Whether an installed app handles the URL scheme ("game" or "game://..."). */
	public static boolean isInstalled(Context context, String urlScheme) {
		if (TextUtils.isEmpty(urlScheme)) {
			return false;
		}
		return !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, toUri(urlScheme)), 0).isEmpty();
	}

	/** The URI that starts the app of the URL scheme. */
	public static Uri toUri(String urlScheme) {
		return Uri.parse(urlScheme.contains(":") ? urlScheme : urlScheme + "://");
	}
}
