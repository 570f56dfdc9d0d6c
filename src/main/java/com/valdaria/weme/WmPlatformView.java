package com.valdaria.weme;

import android.content.Intent;

/** The platform's own screens; here only the terms agreement flag and their activity results. */
public class WmPlatformView {
	private static boolean agreement = false;

	private WmPlatformView() {
	}

	public static void setAgreement(boolean agreed) {
		agreement = agreed;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		WmLog.d("WmPlatformView", "onActivityResult: " + requestCode + " " + resultCode + " agreement=" + agreement);
	}
}
