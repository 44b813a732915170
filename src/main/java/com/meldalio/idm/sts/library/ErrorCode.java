/*
 * Fixed table that pairs each library error with a short code string and a readable message.
 * Exceptions take an entry but keep only its code string, and many pass the entry's message as the
 * detail text, so for example NOT_VALID_TOKEN yields the exception message "LT02: text is not a
 * valid token". Codes starting with LC concern configuration and those starting with LT concern
 * tokens.
 */
package com.meldalio.idm.sts.library;

/**
 * Internal error codes of the library.
 *
 */
public enum ErrorCode {
	OK("0000", "OK"),
	INVALID_TESTMODECONFIG("LC01", "test mode configuration cannot be read or parsed"),
	INVALID_TESTTOKENFILE("LC02", "test token file cannot be read or parsed"),
	INVALID_CONFIGURATION("LC03", "configuration error"),
	MISSING_TESTTOKEN("LT01", "no matching token found in test token repository"),
	NOT_VALID_TOKEN("LT02", "text is not a valid token"),
	INVALID_TOKENFORMAT("LT03", "invalid or unknown token format"),
	UNEXPECTED_AUDIENCE("LT04", "The token audience does not match any requested service ID."),
	VALIDATION_FAILED("LT05", "The token could not be validated because of invalid signature or expired lifetime."),
	INVALID_TOKENENCODING("LT06", "invalid or unknown token encoding"),
	INVALID_SESSIONID("LT07", "invalid session id"),
	NOT_IMPLEMENTED("L998", "not implemented"),
	INTERNAL_ERROR("L999", "internal error");
	
	/**
	 * Copied into each exception by STSException; the message below often serves as the default
	 * detail.
	 */
	private final String errorcode;
	private final String message;
	
	private ErrorCode(String errorcode, String message) {
		this.errorcode = errorcode;
		this.message = message;
	}
	
	public String getErrorcode() {
		return errorcode;
	}

	public String getMessage() {
		return message;
	}
}
