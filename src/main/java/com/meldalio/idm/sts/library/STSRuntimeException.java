/*
 * Unchecked counterpart of STSException that takes the code as a plain string rather than an
 * ErrorCode entry. Its detail and getMessage are built the same way, and the empty form leaves
 * both fields null.
 */
package com.meldalio.idm.sts.library;

/**
 * Base class for all runtime exceptions thrown by the {@link SecurityTokenService}.
 */
public class STSRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 4058312871113920017L;
	final String fErrorCode;
	final String fDetail;
	
	public STSRuntimeException() {
		super();
		fErrorCode = null;
		fDetail = null;
	}
	public STSRuntimeException(String errorCode, String details) {
		super();
		fErrorCode = errorCode;
		fDetail = details;
	}
	/**
	 * Details "a" with detailinfo "b" are stored as "a : b".
	 */
	public STSRuntimeException(String errorCode, String details, String detailinfo) {
		super();
		fErrorCode = errorCode;
		fDetail = details + " : " + detailinfo;
	}
	public String getErrorCode() {
		return this.fErrorCode;
	}
	public String getDetail() {
		return this.fDetail;
	}
	public String getMessage() {
		return this.fErrorCode + ": " + this.fDetail;
	}
}
