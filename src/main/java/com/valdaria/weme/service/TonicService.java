package com.valdaria.weme.service;

import android.content.Context;
import android.net.Uri;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.server.TonicResponseData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tonic server, whose address the gate gives: the platform's calls under
 * scheme/version/path, and the game's own service requests under service/uri. Its error answers
 * carry "code" and "message".
 */
public class TonicService {
	private static final String DOMAIN = "Tonic";

	private static final int WEME_TIMEOUT = 10000;

	private static volatile String address = null;

	private TonicService() {
	}

	public static void initialize(Context context, WmGateInfo gateInfo) {
		address = gateInfo.getTonicAddress();
		WmLog.d(DOMAIN, "initialize: " + address);
	}

	/** Nothing stays open between the plain HTTP requests; the next request connects again. */
	public static void disconnect() {
		WmLog.d(DOMAIN, "disconnect");
	}

	/** The game's request: header and param go as the JSON body; the answer holds header and body. */
	@SuppressWarnings("unchecked")
	public static TonicResponseData request(String uri, Map<String, Object> header, Map<String, Object> param,
			long timeoutMillis) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("header", header);
		body.put("param", param);
		HttpManager.HttpResponseData answer = HttpManager.request("POST", address + "/service/" + uri, null, body,
				HttpManager.HttpResponseType.JSON, (int) timeoutMillis);
		WmError result = resultOf(answer);
		Map<String, Object> answerMap = answer.getBody() instanceof Map ? (Map<String, Object>) answer.getBody() : null;
		if (answerMap == null) {
			return new TonicResponseData(result, uri, null, null);
		}
		return new TonicResponseData(result, uri, (Map<String, Object>) answerMap.get("header"), answerMap.get("body"));
	}

	/** A platform call: headers' "method" is the HTTP method, the others go as headers; params in the query. */
	public static ResponseData requestWeme(String scheme, String version, String path, Map<String, Object> headers,
			Map<String, Object> body, Map<String, String> params) {
		Uri.Builder url = Uri.parse(address + "/" + scheme + "/" + version + "/" + path).buildUpon();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				url.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		Map<String, Object> httpHeaders = new LinkedHashMap<String, Object>(headers);
		String method = (String) httpHeaders.remove("method");
		HttpManager.HttpResponseData answer = HttpManager.request(method, url.build().toString(), httpHeaders, body,
				HttpManager.HttpResponseType.JSON, WEME_TIMEOUT);
		return new ResponseData(resultOf(answer), answer.getBody());
	}

	private static WmError resultOf(HttpManager.HttpResponseData answer) {
		if (answer.isSuccess()) {
			return WmError.getSuccessResult(DOMAIN);
		}
		if (answer.getBody() instanceof Map && ((Map<?, ?>) answer.getBody()).get("code") instanceof Number) {
			Map<?, ?> error = (Map<?, ?>) answer.getBody();
			int code = ((Number) error.get("code")).intValue();
			return error.get("message") == null ? WmError.getResult(DOMAIN, code)
					: WmError.getResult(DOMAIN, code, (String) error.get("message"));
		}
		return WmError.getResult(DOMAIN, WmError.NETWORK_ERROR, String.valueOf(answer));
	}
}
