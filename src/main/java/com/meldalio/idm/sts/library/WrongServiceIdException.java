/*
 * Checked service-ID error that may be built empty. The three-text form appends detailinfo to
 * details after " : ".
 */
package com.meldalio.idm.sts.library;

public class WrongServiceIdException extends STSException {

	private static final long serialVersionUID = 2131289933372687887L;
	
	public WrongServiceIdException() {
		super();
	}
	public WrongServiceIdException(ErrorCode ec, String details) {
		super(ec, details);
	}
	public WrongServiceIdException(ErrorCode ec, String details, String detailinfo) {
		super(ec, details, detailinfo);
	}
}
