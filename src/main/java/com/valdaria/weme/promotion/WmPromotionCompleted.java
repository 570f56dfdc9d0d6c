package com.valdaria.weme.promotion;

import java.util.Map;

/** A promotion this player has completed. */
public class WmPromotionCompleted extends PromotionObject {
	public WmPromotionCompleted(final Map<?, ?> map) {
		super(map);
	}
}
