package com.valdaria.weme.server;

import com.valdaria.weme.WmError;

import java.util.Map;

/** The answer to a game's service request: the result, the uri asked, and the answer's header and body. */
public class TonicResponseData {
	private final WmError result;

	private final String requestUri;

	private final Map<String, Object> header;

	private final Object response;

	public TonicResponseData(WmError result, String requestUri, Map<String, Object> header, Object response) {
		this.result = result;
		this.requestUri = requestUri;
		this.header = header;
		this.response = response;
	}

	public WmError getResult() {
		return result;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public Map<String, Object> getHeader() {
		return header;
	}

	public Object getResponse() {
		return response;
	}
}
