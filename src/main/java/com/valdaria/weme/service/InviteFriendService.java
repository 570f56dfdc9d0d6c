/*
 * Reports a completed friend invitation to the platform's "invite" scheme, version 1.0, through
 * TonicService.requestWeme. The path names the game and the current player, and the offer id goes
 * in the POST body.
 */
package com.valdaria.weme.service;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;

import java.util.LinkedHashMap;
import java.util.Map;

/** Tells the platform which invitation brought this player. */
public class InviteFriendService {
	private static final String TAG = "InviteFriendService", SCHEME = "invite", VERSION = "1.0";

	private InviteFriendService() {
	}

	public static ResponseData inviteFriendComplete(String offerId) {
		// With game "g1" and player key "p9", the path is "complete/games/g1/playerkeys/p9".
		String path = String.format("complete/games/%s/playerkeys/%s", WmCore.getInstance().getGameId(),
				AuthService.getPlayerKey());
		Map<String, Object> headers = new LinkedHashMap<String, Object>();
		// requestWeme takes "method" out of the headers and uses it as the HTTP method, so it is
		// not sent as a header.
		headers.put("method", "POST");
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("offerId", offerId);
		// Passing null for params adds no query string.
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, path, headers, body, null);
		WmLog.d(TAG, "inviteFriendComplete: " + responseData);
		return responseData;
	}
}
