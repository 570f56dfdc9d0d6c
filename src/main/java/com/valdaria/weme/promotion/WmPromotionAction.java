package com.valdaria.weme.promotion;

import java.util.Map;

/** An action the server wants reported, such as "login". */
public class WmPromotionAction extends PromotionObject {
	public WmPromotionAction(final Map<?, ?> map) {
		super(map);
	}

	public String getActionCode() {
		return getString("actionCode");
	}
}
