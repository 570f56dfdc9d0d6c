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

	public static synchronized void expireEndingPopupPromotion() {
		WmLog.d("WmPromotionEndingPopup", "expireEndingPopupPromotion");
		endingPopupExpose = null;
	}
}
