package com.valdaria.weme;

import java.util.LinkedHashMap;
import java.util.Map;

/** The credentials the game hands to login: the account's provider, its id and its token. */
public class WmAuthData {
	private final String provider;

	private final String accountId;

	private final String token;

	public WmAuthData(String provider, String accountId, String token) {
		this.provider = provider;
		this.accountId = accountId;
		this.token = token;
	}

	/** The fields as sent to the platform and kept for the next login. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("provider", provider);
		map.put("accountId", accountId);
		map.put("token", token);
		return map;
	}

	public static WmAuthData fromMap(Map<?, ?> map) {
		return new WmAuthData((String) map.get("provider"), (String) map.get("accountId"), (String) map.get("token"));
	}

	/** The token stays out of the log. */
	@Override
	public String toString() {
		return "WmAuthData [provider=" + provider + ", accountId=" + accountId + "]";
	}
}
