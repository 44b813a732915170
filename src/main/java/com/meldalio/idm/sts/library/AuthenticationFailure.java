/*
 * Unchecked failure whose implicit constructor leaves error code and detail null.
 */
package com.meldalio.idm.sts.library;

public class AuthenticationFailure extends STSRuntimeException {
	private static final long serialVersionUID = -3064112397874686130L;	
}
