package com.valdaria.weme.promotion;

import com.valdaria.weme.WmLog;

/**
 * The promotion the ending popup shows: chosen from the promotion's banners when first asked for,
 * and kept until it expires on suspend.
 */
public class WmPromotionEndingPopup {
	private static WmPromotionExpose endingPopupExpose = null;

	private WmPromotionEndingPopup() {
	}

	/** The kept promotion, or the promotion's first banner when none is kept; null without banners. */
	public static synchronized WmPromotionExpose getEndingPopupPromotion(final WmPromotion promotion) {
		if (endingPopupExpose == null && !promotion.getBannerExposeList().isEmpty()) {
			endingPopupExpose = promotion.getBannerExposeList().get(0);
		}
		return endingPopupExpose;
	}

	public static synchronized void expireEndingPopupPromotion() {
		WmLog.d("WmPromotionEndingPopup", "expireEndingPopupPromotion");
		endingPopupExpose = null;
	}
}
