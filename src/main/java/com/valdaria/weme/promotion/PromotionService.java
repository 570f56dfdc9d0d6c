/*
 * Builds and sends the promotion requests for the current game and player through
 * TonicService.requestWeme, and returns its ResponseData unchanged. Every request uses the same
 * scheme and version, reads the game id and player key from the WmCore singleton, and puts its
 * HTTP verb in a "method" header. Only info sends query parameters; the other requests send a body
 * map. info, action and click also send a device key derived from the Context stored by intialize,
 * so intialize has to run before them. expirePromotionData and setNeedRefresh only forward to
 * WmPromotion's cache controls.
 */
package com.valdaria.weme.promotion;

import android.content.Context;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.service.TonicService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PromotionService {
	/**
	 * SCHEME and VERSION go into every requestWeme call in this class; TAG only labels log lines.
	 */
	private static final String TAG = "PromotionService", SCHEME = "promotion", VERSION = "whitewine/2.0";
	
	/**
	 * WmPromotion compares these codes ignoring case to pick the actions it posts back through
	 * action(); "firstlogin" also marks expose entries it may skip.
	 */
	public static final String EXECUTE_FIRST_LOGIN = "firstlogin", EXECUTE_LOGIN = "login";
	
	/**
	 * One static Context serves every caller. It stays null until intialize runs, and info, action
	 * and click pass it to WmSystem.getDeviceKey.
	 */
	private static Context context = null;
	
	/**
	 * The constructor is private because every member is static.
	 */
	private PromotionService() {
		// Nop
	}
	
	/**
	 * Each call replaces the Context stored by any earlier call.
	 */
	public static void intialize(Context context) {
		PromotionService.context = context;
	}

	/* package */static Context getContext() {
		return context;
	}
	
	/**
	 * After this clears WmPromotion's cache, the next getPromotion fetches from the server instead
	 * of answering from memory.
	 */
	public static void expirePromotionData() {
		WmLog.d(TAG, "expirePromotionData");
		WmPromotion.expirePromotionData();
	}
	
	/**
	 * Marks the cached promotion stale, so getPromotion reloads even while a cache exists.
	 * WmPromotion clears the flag only after a load parses successfully.
	 */
	public static void setNeedRefresh() {
		WmLog.d(TAG, "setNeedRefresh");
		WmPromotion.setNeedRefresh();
	}
	
	/**
	 * WmPromotion.loadPromotion calls this from a ThreadPoolManager Runnable. For game "g1" and
	 * player key "p9" the path is "info/games/g1/playerkeys/p9". The LinkedHashMap keeps the
	 * parameters in the order they are put.
	 */
	static ResponseData info() {
		WmLog.d(TAG, "info");
		
		final WmCore core = WmCore.getInstance();
		
		final String domain = core.getConfiguration().getDomain();
		final String mac = WmSystem.getDeviceKey(PromotionService.getContext());
		final String playerkey = core.getPlayerKey();
		final String gameid = core.getGameId();
		final String marketCode = core.getConfiguration().getMarketCode();
		
		// Parameters
		final Map<String, String> parameter = new LinkedHashMap<String, String>();
		parameter.put("domain", domain);
		parameter.put("os", "android");
		parameter.put("market", marketCode);
		parameter.put("displaytype", "android_hdpi");
		parameter.put("mac", mac);
		
		// URI
		final String path = String.format("%s/games/%s/playerkeys/%s", "info", gameid, playerkey);
		
		// Headers
		final Map<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("method", "GET");
		
		// Body
		final Map<String, Object> body = null;
		
		// Request
		final ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, path, headers, body, parameter);

		WmLog.d(TAG, "info: " + responseData);
		return responseData;
	}
	
	/**
	 * WmPromotion's constructor calls this for login and first-login action codes. It sends the
	 * code and device key in the body and passes no query parameters.
	 */
	static ResponseData action(final String actionCode) {
		WmLog.d(TAG, "action: " + actionCode);

		final WmCore core = WmCore.getInstance();
		
		final String mac = WmSystem.getDeviceKey(PromotionService.getContext());
		final String playerkey = core.getPlayerKey();
		final String gameid = core.getGameId();
		
		// URI
		final String path = String.format("%s/games/%s/playerkeys/%s", "action", gameid, playerkey);
		
		// Headers
		final Map<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("method", "POST");
		
		// Body
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("actionCode", actionCode);
		body.put("mac", mac);
		
		// Request
		final ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, path, headers, body, null);
		
		WmLog.d(TAG, "action: " + responseData);
		return responseData;
	}
	
	/**
	 * Sends the id under "promoId" as a boxed Long, alongside the device key, with the verb PUT.
	 */
	public static ResponseData click(final long promotionId) {
		WmLog.d(TAG, "click: " + promotionId);
		
		final WmCore core = WmCore.getInstance();
		
		final String mac = WmSystem.getDeviceKey(PromotionService.getContext());
		final String playerkey = core.getPlayerKey();
		final String gameid = core.getGameId();
		
		// URI
		final String path = String.format("%s/games/%s/playerkeys/%s", "click", gameid, playerkey);
		
		// Headers
		final Map<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("method", "PUT");
		
		// Body
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("promoId", promotionId);
		body.put("mac", mac);
		
		// Request
		final ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, path, headers, body, null);
		
		WmLog.d(TAG, "click: " + responseData);
		return responseData;
	}
	
	/**
	 * Unlike click, this sends no device key, only the id list under "promoIds".
	 * WmPromotion.logExposes builds that list.
	 */
	public static ResponseData expose(final List<Long> promotionIdList) {
		WmLog.d(TAG, "expose: " + promotionIdList);
		
		final WmCore core = WmCore.getInstance();
		
		final String playerkey = core.getPlayerKey();
		final String gameid = core.getGameId();
		
		// URI
		final String path = String.format("%s/games/%s/playerkeys/%s", "expose", gameid, playerkey);
		
		// Headers
		final Map<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("method", "PUT");
		
		// Body
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("promoIds", promotionIdList);
		
		// Request
		final ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, path, headers, body, null);

		WmLog.d(TAG, "expose: " + responseData);
		return responseData;
	}
	
	/**
	 * This path has no game segment: for player key "p9" it is "close/playerkeys/p9". The body
	 * carries only the promotion id.
	 */
	public static ResponseData close(final long promotionId) {
		WmLog.d(TAG, "close: " + promotionId);
		
		final WmCore core = WmCore.getInstance();
		
		final String playerkey = core.getPlayerKey();
		
		// URI
		final String path = String.format("%s/playerkeys/%s", "close", playerkey);
		
		// Headers
		final Map<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("method", "POST");
		
		// Body
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("promoId", promotionId);
		
		// Request
		final ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, path, headers, body, null);

		WmLog.d(TAG, "close: " + responseData);
		return responseData;
	}
}
