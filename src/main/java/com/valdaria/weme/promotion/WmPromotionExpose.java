package com.valdaria.weme.promotion;

import java.util.Map;

/** A promotion to show: where, with which image, and how it runs when tapped. */
public class WmPromotionExpose extends PromotionObject {

	public enum WmPromotionExposeType {
		WM_PROMOTION_EXPOSE_TYPE_BANNER("banner"),
		WM_PROMOTION_EXPOSE_TYPE_POPUP("popup"),
		WM_PROMOTION_EXPOSE_TYPE_ENDING_POPUP("endingpopup"),
		WM_PROMOTION_EXPOSE_TYPE_STATION("station");

		private final String name;

		WmPromotionExposeType(final String name) {
			this.name = name;
		}
	}

	public enum WmPromotionDisplayOrientation {
		WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT,
		WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE
	}

	/** A browser promotion opens its link; an app promotion starts the app by its URL scheme. */
	public enum WmPromotionRunType {
		WM_PROMOTION_RUN_BROWSER("browser"),
		WM_PROMOTION_RUN_APP("app");

		private final String name;

		WmPromotionRunType(final String name) {
			this.name = name;
		}
	}

	public WmPromotionExpose(final Map<?, ?> map) {
		super(map);
	}

	public long getPromotionId() {
		return getLong("promoId");
	}

	public String getActionCode() {
		return getString("actionCode");
	}

	public String getUrlScheme() {
		return getString("urlScheme");
	}

	public String getLinkUrl() {
		return getString("linkUrl");
	}

	public String getImageUrl() {
		return getString("imageUrl");
	}

	/** The run type the server named, else null. */
	public WmPromotionRunType getRunType() {
		final String name = getString("runType");
		for (final WmPromotionRunType runType : WmPromotionRunType.values()) {
			if (runType.name.equalsIgnoreCase(name)) {
				return runType;
			}
		}
		return null;
	}

	/** The expose type the server named, else null. */
	public WmPromotionExposeType getExposeType() {
		final String name = getString("exposeType");
		for (final WmPromotionExposeType exposeType : WmPromotionExposeType.values()) {
			if (exposeType.name.equalsIgnoreCase(name)) {
				return exposeType;
			}
		}
		return null;
	}
}
