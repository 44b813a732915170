/*
 * Checked error whose code is always LT06, with the rejected encoding name as the detail; "x"
 * gives "LT06: x".
 */
package com.meldalio.idm.sts.library;

public class InvalidTokenEncodingException extends STSException {

	private static final long serialVersionUID = 934124969939019655L;

	public InvalidTokenEncodingException(String encoding) {
		super(ErrorCode.INVALID_TOKENENCODING, encoding);
	}
}
