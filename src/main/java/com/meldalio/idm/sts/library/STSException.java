/*
 * Checked base that reduces an ErrorCode to its code string and keeps a detail text. The Throwable
 * message is never set, so getMessage is always rebuilt as code, colon, detail. Subclasses choose
 * the empty, two-argument or three-argument constructor.
 */
package com.meldalio.idm.sts.library;

/**
 * Base class for all checked exceptions thrown by the {@link SecurityTokenService}.
 *
 */
public abstract class STSException extends Exception {

	private static final long serialVersionUID = -8708823822578323240L;
	final String fErrorCode;
	final String fDetail;
	
	public STSException() {
		super();
		fErrorCode = null;
		fDetail = null;
	}
	public STSException(ErrorCode ec, String details) {
		super();
		// A null entry leaves the code null, and getMessage then begins with "null: ".
		if(ec!=null) {
			fErrorCode = ec.getErrorcode();
		} else {
			fErrorCode = null;
		}
		fDetail = details;
	}
	public STSException(ErrorCode ec, String details, String detailinfo) {
		super();
		if(ec!=null) {
			fErrorCode = ec.getErrorcode();
		} else {
			fErrorCode = null;
		}
		// Details "a" with detailinfo "b" are stored as "a : b".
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
