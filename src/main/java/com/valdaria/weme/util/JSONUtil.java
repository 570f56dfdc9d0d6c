/*
 * Turns a map into JSON text with the json-simple library.
 */
package com.valdaria.weme.util;

import java.util.Map;

import org.json.simple.JSONValue;

public class JSONUtil {
	private JSONUtil() {
	}

	public static String mapToJsonString(Map<?, ?> map) {
		return JSONValue.toJSONString(map);
	}
}
