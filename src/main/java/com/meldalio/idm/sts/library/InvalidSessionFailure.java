/*
 * Checked session failure, built either empty or from an entry whose message becomes the detail.
 */
package com.meldalio.idm.sts.library;

public class InvalidSessionFailure extends STSException {
	private static final long serialVersionUID = 6233902928520865602L;

	public InvalidSessionFailure() {
		super();
	}
	public InvalidSessionFailure(ErrorCode ec) {
		super(ec, ec.getMessage());
	}
}
