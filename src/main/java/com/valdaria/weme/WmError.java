package com.valdaria.weme;

/**
 * The result of a WEME call: a domain, a code and a message. A restricted player's login result
 * also carries the restriction.
 */
public class WmError {
	public static final int SUCCESS = 0;

	/** The server could not be reached or did not answer in its protocol. */
	public static final int NETWORK_ERROR = 268435459;

	/** The gate does not let the client play (maintenance or closed). */
	public static final int NOT_PLAYABLE = 268435474;

	/** The promotion has nothing of the kind asked to show. */
	public static final int NO_PROMOTION = 268435475;

	private final String domain;

	private final int code;

	private final String message;

	private final WmCore.WmRestrictionInfo restrictionInfo;

	private WmError(String domain, int code, String message, WmCore.WmRestrictionInfo restrictionInfo) {
		this.domain = domain;
		this.code = code;
		this.message = message;
		this.restrictionInfo = restrictionInfo;
	}

	public static WmError getSuccessResult(String domain) {
		return getResult(domain, SUCCESS);
	}

	public static WmError getResult(String domain, int code) {
		return getResult(domain, code, defaultMessage(code));
	}

	public static WmError getResult(String domain, int code, String message) {
		return new WmError(domain, code, message, null);
	}

	public static WmError getResult(String domain, int code, WmCore.WmRestrictionInfo restrictionInfo) {
		return new WmError(domain, code, defaultMessage(code), restrictionInfo);
	}

	private static String defaultMessage(int code) {
		switch (code) {
		case SUCCESS: return "success";
		case 268435457: return "not logged in";
		case 268435458: return "invalid parameter";
		case NETWORK_ERROR: return "network error";
		case 268435463: return "invalid promotion data";
		case 268435470: return "not initialized";
		case 268435473: return "restricted player";
		case NOT_PLAYABLE: return "not playable";
		case NO_PROMOTION: return "no promotion to show";
		default: return "error " + code;
		}
	}

	public boolean isSuccess() {
		return code == SUCCESS;
	}

	public String getDomain() {
		return domain;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** The restriction of a restricted player's login, else null. */
	public WmCore.WmRestrictionInfo getRestrictionInfo() {
		return restrictionInfo;
	}

	@Override
	public String toString() {
		return "WmError [domain=" + domain + ", code=" + code + ", message=" + message
				+ (restrictionInfo == null ? "" : ", " + restrictionInfo) + "]";
	}
}
