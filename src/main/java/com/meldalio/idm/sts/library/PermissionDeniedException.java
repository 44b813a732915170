/*
 * Checked denial that may be built empty. The two-text form uses details alone as the detail, and
 * the three-text form appends detailinfo after " : ".
 */
package com.meldalio.idm.sts.library;

public class PermissionDeniedException extends STSException {

	private static final long serialVersionUID = -8171187108140099687L;

	public PermissionDeniedException() {
		super();
	}
	public PermissionDeniedException(ErrorCode ec, String details) {
		super(ec, details);
	}
	public PermissionDeniedException(ErrorCode ec, String details, String detailinfo) {
		super(ec, details, detailinfo);
	}
}
