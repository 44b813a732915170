/*
 * Checked configuration error. Each constructor stores the entry's code string, and the detail is
 * either the given text or the entry's message. The third form also chains the cause.
 */
package com.meldalio.idm.sts.library;

public class InvalidConfigurationException extends STSException {

	private static final long serialVersionUID = -1949300165027200826L;
	
	public InvalidConfigurationException(ErrorCode ec, String details) {
		super(ec, details);
	}
	public InvalidConfigurationException(ErrorCode ec) {
		super(ec, ec.getMessage());
	}
	public InvalidConfigurationException(ErrorCode ec, Throwable cause) {
		super(ec, ec.getMessage());
		initCause(cause);
	}

}
