/*
 * Keeps the logged-in player's state in static fields and reaches the platform's auth scheme
 * through TonicService.requestWeme. checkAuth posts the credentials plus this device's key. On
 * success it records the player key, the first-login flag and the credentials, and stores the
 * credentials as JSON so that autoCheckAuth can replay them. logout and deletePlayer share
 * endPlayer, which needs a player key and on success clears both the fields and the stored
 * credentials. initialize must run first, because every request and every preferences access uses
 * the context it stores.
 */
package com.valdaria.weme.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.service.TonicService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * The player's login to the platform. The credentials of the last successful login are kept in
 * the app's preferences, so that a later start or resume logs in again with them.
 */
public class AuthService {
	private static final String DOMAIN = "Auth", SCHEME = "auth", VERSION = "1.0";

	private static final String PREFS = "weme_auth", KEPT_AUTH_DATA = "authData";

	/**
	 * Holds the application context, so keeping it in a static field does not hold on to an
	 * activity.
	 */
	private static Context context = null;

	private static String gameId = null;

	private static String playerKey = null;

	private static WmAuthData authData = null;

	private static boolean firstLogin = false;

	private AuthService() {
	}

	/** Starts with no player logged in. */
	public static synchronized void initialize(Context context, String gameId) {
		AuthService.context = context.getApplicationContext();
		AuthService.gameId = gameId;
		// Clears any player left from an earlier initialize. The stored credentials stay, so
		// autoCheckAuth can still use them.
		forgetPlayer();
	}

	/** Logs in with the game's credentials; a restricted player's answer is the restriction itself. */
	public static synchronized ResponseData checkAuth(WmAuthData data) {
		// toMap builds a fresh map, so adding the device key here leaves data unchanged.
		Map<String, Object> body = data.toMap();
		body.put("mac", WmSystem.getDeviceKey(context));
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, "login/games/" + gameId,
				headers("POST"), body, null);
		// On failure nothing is cleared: any player logged in before stays logged in.
		if (responseData.getResult().isSuccess()) {
			Map<?, ?> answer = (Map<?, ?>) responseData.getResponse();
			playerKey = (String) answer.get("playerKey");
			// Boolean.TRUE.equals counts a missing or non-boolean firstLogin as false.
			firstLogin = Boolean.TRUE.equals(answer.get("firstLogin"));
			authData = data;
			// Stored in the same shape that fromMap reads back in autoCheckAuth, token included.
			prefs().edit().putString(KEPT_AUTH_DATA, JSONValue.toJSONString(data.toMap())).apply();
		}
		WmLog.d(DOMAIN, "checkAuth: " + responseData.getResult());
		return responseData;
	}

	/** Logs in again with the kept credentials. */
	public static synchronized ResponseData autoCheckAuth() {
		String kept = prefs().getString(KEPT_AUTH_DATA, null);
		// With nothing stored, this answers code 268435457 at once without a request. WmError's
		// message table names that code "not logged in".
		if (kept == null) {
			return new ResponseData(WmError.getResult(DOMAIN, 268435457), null);
		}
		return checkAuth(WmAuthData.fromMap((Map<?, ?>) JSONValue.parse(kept)));
	}

	public static synchronized ResponseData logout() {
		return endPlayer("POST", "logout");
	}

	public static synchronized ResponseData deletePlayer() {
		return endPlayer("DELETE", "players");
	}

	private static ResponseData endPlayer(String method, String action) {
		// Without a player key no request is sent, and the answer is the same "not logged in" code
		// that autoCheckAuth uses.
		if (playerKey == null) {
			return new ResponseData(WmError.getResult(DOMAIN, 268435457), null);
		}
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION,
				String.format("%s/games/%s/playerkeys/%s", action, gameId, playerKey), headers(method), null, null);
		if (responseData.getResult().isSuccess()) {
			forgetPlayer();
			prefs().edit().remove(KEPT_AUTH_DATA).apply();
		}
		WmLog.d(DOMAIN, action + ": " + responseData.getResult());
		return responseData;
	}

	private static void forgetPlayer() {
		playerKey = null;
		authData = null;
		firstLogin = false;
	}

	/**
	 * The HTTP method reaches TonicService as a "method" entry in the headers map.
	 */
	private static Map<String, Object> headers(String method) {
		Map<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("method", method);
		return headers;
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Whether the platform created the player at the last login. */
	public static boolean isFirstLogin() {
		return firstLogin;
	}

	public static boolean isAuthorized() {
		return playerKey != null;
	}

	public static String getPlayerKey() {
		return playerKey;
	}

	public static WmAuthData getAuthData() {
		return authData;
	}
}
