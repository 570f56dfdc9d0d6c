/*
 * Builds the JSON string that every broker answer takes. It holds the request's uri and requestId,
 * plus a result object of domain, code and message taken from a WmError, with any extra fields
 * copied in first.
 */
package com.valdaria.weme.broker;

import com.valdaria.weme.WmError;

import org.json.simple.JSONObject;

/** The broker's answers: the uri, the requestId, the result and any extra fields. */
public class InterfaceBrokerUtil {
	private static final String DOMAIN = "WmInterfaceBroker";

	private InterfaceBrokerUtil() {
	}

	public static String makeSuccessResponseJSONString(String uri, String requestId) {
		return makeResponseJSONString(uri, requestId, WmError.getSuccessResult(DOMAIN), null);
	}

	public static String makeSuccessResponseJSONString(String uri, String requestId, JSONObject extra) {
		return makeResponseJSONString(uri, requestId, WmError.getSuccessResult(DOMAIN), extra);
	}

	public static String makeResponseJSONString(String uri, String requestId, WmError error) {
		return makeResponseJSONString(uri, requestId, error, null);
	}

	@SuppressWarnings("unchecked")
	public static String makeResponseJSONString(String uri, String requestId, WmError error, JSONObject extra) {
		JSONObject result = new JSONObject();
		result.put("domain", error.getDomain());
		result.put("code", error.getCode());
		result.put("message", error.getMessage());
		JSONObject response = new JSONObject();
		// Extra fields are copied before uri, requestId and result are set, so those three keys
		// always override extra keys of the same name.
		if (extra != null) {
			response.putAll(extra);
		}
		response.put("uri", uri);
		response.put("requestId", requestId);
		response.put("result", result);
		return response.toJSONString();
	}
}
