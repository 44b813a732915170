/*
 * Checked token error. The two-text form joins the entry's message and the details, so LT03 with
 * "x" gives "LT03: invalid or unknown token format : x".
 */
package com.meldalio.idm.sts.library;

public class InvalidTokenException extends STSException {

	private static final long serialVersionUID = 5852478931072897981L;

	public InvalidTokenException(ErrorCode ec) {
		super(ec, ec.getMessage());
	}
	public InvalidTokenException(ErrorCode ec, String details) {
		super(ec, ec.getMessage(), details);
	}
	public InvalidTokenException(ErrorCode ec, Throwable cause) {
		super(ec, ec.getMessage());
		initCause(cause);
	}
}
