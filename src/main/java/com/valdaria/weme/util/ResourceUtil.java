package com.valdaria.weme.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/** The app's resources by name, as the SDK ships them with the app. */
public class ResourceUtil {
	private ResourceUtil() {
	}

	public static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static View getLayout(Context context, String name) {
		return LayoutInflater.from(context).inflate(getResourceId(context, name, "layout"), null);
	}
}
