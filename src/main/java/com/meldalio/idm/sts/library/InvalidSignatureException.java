/*
 * Checked signature failure whose implicit constructor leaves error code and detail null.
 */
package com.meldalio.idm.sts.library;

public class InvalidSignatureException extends STSException {
	private static final long serialVersionUID = 8309562886676204564L;
}
