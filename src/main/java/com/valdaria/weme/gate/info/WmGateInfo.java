package com.valdaria.weme.gate.info;

import com.valdaria.weme.gate.WmGateTypes.WmGateServiceStatus;

import java.util.Map;

/**
 * The gate's answer: the game's domain, the client's service status, the tonic server's address and
 * how often to ask again. Reading it checks it, so a malformed answer fails where it is loaded.
 */
public class WmGateInfo {
	private final Map<String, Object> map;

	private final WmGameDomain gameDomain;

	private final WmClient client;

	private final String tonicAddress;

	private final long refreshIntervalSeconds;

	public WmGateInfo(Map<String, Object> map) {
		this.map = map;
		this.gameDomain = new WmGameDomain((String) ((Map<?, ?>) map.get("gameDomain")).get("gameId"));
		Map<?, ?> clientMap = (Map<?, ?>) map.get("client");
		this.client = new WmClient(WmGateServiceStatus.fromName((String) clientMap.get("status")),
				(String) clientMap.get("message"));
		this.tonicAddress = (String) ((Map<?, ?>) map.get("tonic")).get("address");
		this.refreshIntervalSeconds = ((Number) map.get("refreshInterval")).longValue();
	}

	public WmGameDomain getGameDomain() {
		return gameDomain;
	}

	public WmClient getClient() {
		return client;
	}

	public String getTonicAddress() {
		return tonicAddress;
	}

	public long getRefreshIntervalSeconds() {
		return refreshIntervalSeconds;
	}

	/** The gate's answer as it came. */
	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public String toString() {
		return "WmGateInfo " + map;
	}

	public static class WmGameDomain {
		private final String gameId;

		WmGameDomain(String gameId) {
			this.gameId = gameId;
		}

		public String getGameId() {
			return gameId;
		}
	}

	public static class WmClient {
		private final WmGateServiceStatus status;

		private final String message;

		WmClient(WmGateServiceStatus status, String message) {
			this.status = status;
			this.message = message;
		}

		public WmGateServiceStatus getStatus() {
			return status;
		}

		/** The gate's word to the player, such as why the service is closed. */
		public String getMessage() {
			return message;
		}
	}
}
