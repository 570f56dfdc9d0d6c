/*
 * Parses a request string, looks up the handler registered for its uri in
 * WmInterfaceBrokerRegistry and passes it the params. Input that is not a JSON object, or that
 * names an unknown uri, is answered at once through the same callback with code 268435458, which
 * WmError names "invalid parameter". requestSync wraps requestAsync with a latch so it can block
 * until the first answer.
 */
package com.valdaria.weme.broker;

import android.app.Activity;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Takes a request as JSON ({"uri":..., "requestId":..., "params":{...}}) and hands it to the
 * handler registered for its uri; every answer goes to the callback as JSON.
 */
public class WmInterfaceBroker {
	private static final String DOMAIN = "WmInterfaceBroker";

	private WmInterfaceBroker() {
	}

	public interface WmInterfaceBrokerCallback {
		void onResponse(String response);
	}

	@SuppressWarnings("unchecked")
	public static void requestAsync(Activity activity, String request, WmInterfaceBrokerCallback callback) {
		Object parsed = JSONValue.parse(request);
		// JSONValue.parse gives null or a non-object for bad or non-object input. Both cases are
		// answered with a null uri and a null requestId.
		if (!(parsed instanceof JSONObject)) {
			callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(null, null,
					WmError.getResult(DOMAIN, 268435458, "request is not a JSON object")));
			return;
		}
		JSONObject json = (JSONObject) parsed;
		String uri = (String) json.get("uri");
		String requestId = (String) json.get("requestId");
		WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler handler = WmInterfaceBrokerRegistry.getAsyncInterface(uri);
		if (handler == null) {
			callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId,
					WmError.getResult(DOMAIN, 268435458, "no interface for " + uri)));
			return;
		}
		// A missing or non-object params becomes an empty map, so handlers never receive null.
		Map<String, Object> params = json.get("params") instanceof Map ? (Map<String, Object>) json.get("params")
				: new HashMap<String, Object>();
		WmLog.d(DOMAIN, "requestAsync: " + uri + " " + requestId + " " + params);
		handler.handle(activity, uri, requestId, params, callback);
	}

	/** Waits for the handler's first answer; call it from a thread other than the UI thread. */
	public static String requestSync(Activity activity, String request) {
		final AtomicReference<String> response = new AtomicReference<String>();
		final CountDownLatch answered = new CountDownLatch(1);
		requestAsync(activity, request, new WmInterfaceBrokerCallback() {
			@Override
			public void onResponse(String answer) {
				// compareAndSet keeps only the first answer, so a handler that answers more than
				// once can neither replace it nor count the latch down again.
				if (response.compareAndSet(null, answer)) {
					answered.countDown();
				}
			}
		});
		try {
			// Blocks with no timeout. If the thread is interrupted, the interrupt flag is restored
			// and whatever answer exists, possibly null, is returned.
			answered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return response.get();
	}
}
