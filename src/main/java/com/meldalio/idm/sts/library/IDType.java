package com.meldalio.idm.sts.library;

/**
 * The kind of a user ID passed to
 * {@link SecurityTokenService#getTokensForUserID(String[], String, IDType, String[], long)}.
 *
 */
public enum IDType {
	/**
	 * The user ID is an e-mail address
	 */
	EMAIL("email"),
	/**
	 * The user ID is a mobile phone number
	 */
	MSISDN("msisdn");
	
	/**
	 * This code is what goes into requests. Renaming a constant leaves requests unchanged;
	 * changing the code does not.
	 */
	private final String code;
	
	private IDType(String code) {
		this.code = code;
	}
	
	/**
	 * Get the code that identifies the ID type in requests to the STS
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
}
