package com.valdaria.weme;

import android.content.Intent;

/** The platform's OAuth screens; here only their activity results. */
public class WmOAuth {
	private WmOAuth() {
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		WmLog.d("WmOAuth", "onActivityResult: " + requestCode + " " + resultCode);
	}
}
