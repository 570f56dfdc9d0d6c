package com.valdaria.weme.common;

import com.valdaria.weme.WmError;

/** A result and the object that came with it (null on failure, or the server's error answer). */
public class ResponseData {
	private final WmError result;

	private final Object response;

	public ResponseData(WmError result, Object response) {
		this.result = result;
		this.response = response;
	}

	public WmError getResult() {
		return result;
	}

	public Object getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "ResponseData [result=" + result + ", response=" + response + "]";
	}
}
