/*
 * Checked format failure whose implicit constructor leaves error code and detail null.
 */
package com.meldalio.idm.sts.library;

public class InvalidTokenFormatException extends STSException {
	private static final long serialVersionUID = 3481652932911163585L;
}
