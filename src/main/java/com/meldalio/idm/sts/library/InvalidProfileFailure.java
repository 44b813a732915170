/*
 * Checked profile failure whose implicit constructor leaves error code and detail null.
 */
package com.meldalio.idm.sts.library;

public class InvalidProfileFailure extends STSException {
	private static final long serialVersionUID = -7194043641534759655L;
}
