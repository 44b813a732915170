/*
 * Checked user-ID failure whose implicit constructor leaves error code and detail null.
 */
package com.meldalio.idm.sts.library;

public class InvalidUserIDFailure extends STSException {
	private static final long serialVersionUID = 3195745201441118230L;
}
