package com.valdaria.weme.broker;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The handlers the broker hands requests to, by uri. */
public class WmInterfaceBrokerRegistry {
	private static final Map<String, WmInterfaceBrokerAsyncHandler> HANDLERS = new ConcurrentHashMap<String, WmInterfaceBrokerAsyncHandler>();

	private WmInterfaceBrokerRegistry() {
	}

	public interface WmInterfaceBrokerAsyncHandler {
		void handle(Activity activity, String uri, String requestId, Map<String, Object> params,
				WmInterfaceBroker.WmInterfaceBrokerCallback callback);
	}

	/** Registers the handler for the uri, in place of any earlier one. */
	public static void registerAsyncInterface(String uri, WmInterfaceBrokerAsyncHandler handler) {
		HANDLERS.put(uri, handler);
	}

	static WmInterfaceBrokerAsyncHandler getAsyncInterface(String uri) {
		return HANDLERS.get(uri);
	}
}
