/*
 * An immutable bundle of the settings passed to WmCore.start. GateInfoManager.load reads the gate
 * URL, game code, game version, market code and zone from it to build the gate request.
 */
package com.valdaria.weme;

/**
 * The game's settings for WmCore.start, with the address of the gate server the SDK asks first.
 */
public class WmConfiguration {
	/**
	 * May be null, in which case GateInfoManager leaves the zone query parameter out.
	 */
	private final WmCommonTypes.WmServerZone serverZone;

	private final String gameCode;

	private final String gameVersion;

	private final String domain;

	private final String marketCode;

	/**
	 * The base address. GateInfoManager appends gameCode, gameVersion, market and zone to it as
	 * query parameters.
	 */
	private final String gateUrl;

	public WmConfiguration(WmCommonTypes.WmServerZone serverZone, String gameCode, String gameVersion,
			String domain, String marketCode, String gateUrl) {
		this.serverZone = serverZone;
		this.gameCode = gameCode;
		this.gameVersion = gameVersion;
		this.domain = domain;
		this.marketCode = marketCode;
		this.gateUrl = gateUrl;
	}

	public WmCommonTypes.WmServerZone getServerZone() {
		return serverZone;
	}

	public String getGameCode() {
		return gameCode;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public String getDomain() {
		return domain;
	}

	public String getMarketCode() {
		return marketCode;
	}

	public String getGateUrl() {
		return gateUrl;
	}

	@Override
	public String toString() {
		return "WmConfiguration [serverZone=" + serverZone + ", gameCode=" + gameCode + ", gameVersion="
				+ gameVersion + ", domain=" + domain + ", marketCode=" + marketCode + ", gateUrl=" + gateUrl + "]";
	}
}
