/*
 * Maps the gate's status strings to enum values. fromName matches case-insensitively and throws
 * IllegalArgumentException for any other string, null included.
 */
package com.valdaria.weme.gate;

public class WmGateTypes {
	private WmGateTypes() {
	}

	/** The client's service status as the gate names it ("open", "test", "maintenance", "closed"). */
	public enum WmGateServiceStatus {
		WM_GATE_SERVICE_OPEN("open"),
		WM_GATE_SERVICE_TEST("test"),
		WM_GATE_SERVICE_MAINTENANCE("maintenance"),
		WM_GATE_SERVICE_CLOSED("closed");

		private final String name;

		WmGateServiceStatus(String name) {
			this.name = name;
		}

		/**
		 * Example: "Open" and "OPEN" both give WM_GATE_SERVICE_OPEN.
		 */
		public static WmGateServiceStatus fromName(String name) {
			for (WmGateServiceStatus status : values()) {
				if (status.name.equalsIgnoreCase(name)) {
					return status;
				}
			}
			throw new IllegalArgumentException("unknown service status: " + name);
		}
	}
}
