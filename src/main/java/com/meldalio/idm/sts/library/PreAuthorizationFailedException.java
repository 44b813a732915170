/*
 * Checked pre-authorization failure whose implicit constructor leaves error code and detail null.
 */
package com.meldalio.idm.sts.library;

public class PreAuthorizationFailedException extends STSException {

	private static final long serialVersionUID = 3326166607006583608L;

}
