// Stand-in for the Xiaomi account OAuth SDK (sign-in service): the answer to a token request.
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {

	private final String accessToken;
	private final String expiresIn;
	private final String macKey;
	private final String macAlgorithm;
	private final int errorCode;
	private final String errorMessage;

	XiaomiOAuthResults(String accessToken, String expiresIn, String macKey, String macAlgorithm) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.macKey = macKey;
		this.macAlgorithm = macAlgorithm;
		this.errorCode = 0;
		this.errorMessage = null;
	}

	XiaomiOAuthResults(int errorCode, String errorMessage) {
		this.accessToken = null;
		this.expiresIn = null;
		this.macKey = null;
		this.macAlgorithm = null;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public boolean hasError() {
		return errorCode != 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Seconds, as a decimal string. */
	public String getExpiresIn() {
		return expiresIn;
	}

	public String getMacKey() {
		return macKey;
	}

	public String getMacAlgorithm() {
		return macAlgorithm;
	}
}
