/*
 * Checked failure whose implicit constructor leaves error code and detail null.
 */
package com.meldalio.idm.sts.library;

public class AuthorizationFailure extends STSException {
	private static final long serialVersionUID = -3428502017822534387L;
}
