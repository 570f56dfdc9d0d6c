package com.valdaria.weme.promotion;

import java.util.Map;

/** A promotion object as the server sent it: a map, read through typed getters. */
public class PromotionObject {
	private final Map<?, ?> map;

	public PromotionObject(final Map<?, ?> map) {
		this.map = map;
	}

	protected String getString(final String key) {
		final Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	protected long getLong(final String key) {
		return ((Number) map.get(key)).longValue();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + map;
	}
}
