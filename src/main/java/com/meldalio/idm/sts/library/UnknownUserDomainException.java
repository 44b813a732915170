/*
 * Checked user-domain error that may be built empty. The three-text form appends detailinfo to
 * details after " : ".
 */
package com.meldalio.idm.sts.library;

public class UnknownUserDomainException extends STSException {

	private static final long serialVersionUID = 9109775730003875617L;

	public UnknownUserDomainException() {
		super();
	}
	public UnknownUserDomainException(ErrorCode ec, String details) {
		super(ec, details);
	}
	public UnknownUserDomainException(ErrorCode ec, String details, String detailinfo) {
		super(ec, details, detailinfo);
	}
}
