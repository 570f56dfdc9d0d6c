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
		Uri uri = Uri.parse(urlScheme.contains(":") ? urlScheme : urlScheme + "://");
		return !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0).isEmpty();
	}
}
