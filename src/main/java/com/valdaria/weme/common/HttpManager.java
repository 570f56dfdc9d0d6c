/*
 * Wraps HttpURLConnection for the SDK. request sends the given headers and an optional JSON body,
 * then reads the answer as nothing, as JSON or as raw bytes. Every outcome, exceptions included,
 * comes back as an HttpResponseData rather than being thrown. requestGET and requestPOST fix the
 * method and use the default timeout.
 */
package com.valdaria.weme.common;

import android.content.Context;

import com.valdaria.weme.WmLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.simple.JSONValue;

/** Plain HTTP for the SDK: JSON bodies out, and the answer read as the caller asks. */
public class HttpManager {
	private static final String TAG = "HttpManager";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	/** How the answer's body is read: not at all, as JSON, or as bytes. */
	public enum HttpResponseType {
		NONE, JSON, BYTES
	}

	public static class HttpResponseData {
		private final int statusCode;

		private final Object body;

		/**
		 * Set only when request caught an exception; statusCode is then -1 and body is null.
		 */
		private final String error;

		HttpResponseData(int statusCode, Object body, String error) {
			this.statusCode = statusCode;
			this.body = body;
			this.error = error;
		}

		/** A 2xx answer, read as asked. */
		public boolean isSuccess() {
			// Example: a 404 with a JSON error body keeps that body but is not a success. A caught
			// exception gives a status of -1, which is not a success either.
			return error == null && statusCode >= 200 && statusCode < 300;
		}

		public Object getBody() {
			return body;
		}

		@Override
		public String toString() {
			return "HttpResponseData [statusCode=" + statusCode + ", error=" + error + "]";
		}
	}

	private HttpManager() {
	}

	public static HttpResponseData requestPOST(Context context, String url, Map<String, Object> header, Object body,
			HttpResponseType type) {
		return request("POST", url, header, body, type, DEFAULT_TIMEOUT);
	}

	public static HttpResponseData requestGET(String url, HttpResponseType type) {
		return request("GET", url, null, null, type, DEFAULT_TIMEOUT);
	}

	/**
	 * Sends body as JSON when it is not null; header entries become request headers. The body of
	 * an error status is read too, as the servers explain their errors there.
	 */
	public static HttpResponseData request(String method, String url, Map<String, Object> header, Object body,
			HttpResponseType type, int timeoutMillis) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			if (header != null) {
				for (Map.Entry<String, Object> entry : header.entrySet()) {
					connection.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			// POST and PUT always send a body with a JSON content type, empty when body is null.
			// Other methods send a body only when one is given.
			if (body != null || "POST".equals(method) || "PUT".equals(method)) {
				byte[] bytes = body == null ? new byte[0] : JSONValue.toJSONString(body).getBytes(UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int status = connection.getResponseCode();
			Object answer = null;
			if (type != HttpResponseType.NONE) {
				// Any status of 400 or above is read from the error stream. HttpURLConnection may
				// return that stream as null, which is read here as zero bytes.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				byte[] bytes = in == null ? new byte[0] : readAll(in);
				// A body that is not valid JSON throws here and becomes the -1 error answer, even
				// though a status was received.
				answer = type == HttpResponseType.BYTES ? bytes : JSONValue.parseWithException(new String(bytes, UTF_8));
			}
			return new HttpResponseData(status, answer, null);
		} catch (Exception e) {
			WmLog.e(TAG, method + " " + url + ": " + e);
			return new HttpResponseData(-1, null, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, whether the request succeeded or failed.
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read blocks until at least one byte arrives unless the stream has ended, so the loop
		// stops only at end of stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
