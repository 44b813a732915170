/*
 * Checked error for an absent token. Given details replace the entry's message, while the cause
 * form keeps the message and chains the throwable.
 */
package com.meldalio.idm.sts.library;

public class MissingTokenException extends STSException {
	private static final long serialVersionUID = -1166589968640258142L;

	public MissingTokenException(ErrorCode ec, String details) {
		super(ec, details);
	}
	public MissingTokenException(ErrorCode ec) {
		super(ec, ec.getMessage());
	}
	public MissingTokenException(ErrorCode ec, Throwable cause) {
		super(ec, ec.getMessage());
		initCause(cause);
	}

}
