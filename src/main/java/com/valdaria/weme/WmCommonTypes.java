/*
 * Holds the platform's shared enums. WmServerZone pairs each zone with the lowercase name that
 * GateInfoManager sends as the gate's zone query parameter.
 */
package com.valdaria.weme;

public class WmCommonTypes {
	/**
	 * The private constructor means the class only holds nested types.
	 */
	private WmCommonTypes() {
	}

	/** The platform's server zones; only the real ones have "real" in their name. */
	public enum WmServerZone {
		WM_SERVER_ZONE_ALPHA("alpha"),
		WM_SERVER_ZONE_BETA("beta"),
		WM_SERVER_ZONE_REAL("real"),
		WM_SERVER_ZONE_JP_BETA("jp_beta"),
		WM_SERVER_ZONE_JP_REAL("jp_real"),
		WM_SERVER_ZONE_CJP_BETA("cjp_beta"),
		WM_SERVER_ZONE_CJP_REAL("cjp_real"),
		WM_SERVER_ZONE_US_BETA("us_beta"),
		WM_SERVER_ZONE_US_REAL("us_real"),
		WM_SERVER_ZONE_CUS_BETA("cus_beta"),
		WM_SERVER_ZONE_CUS_REAL("cus_real");

		private final String name;

		WmServerZone(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
