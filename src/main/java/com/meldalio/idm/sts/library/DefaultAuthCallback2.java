package com.meldalio.idm.sts.library;

import java.util.Calendar;

/**
 * Simple default implementation of the {@link AuthCallback2} interface.
 * 
 * This class uses stored usernames and passwords to log into the user's
 * account. It requires a realm name as input parameter as well.
 * 
 * This class provides no login attempt limitation or logging facility.
 * 
 */
public class DefaultAuthCallback2 extends DefaultAuthCallback  implements AuthCallback2 {

	
	/**
	 * Same stored credentials as the parent; clear() and the password copy are inherited.
	 */
	public DefaultAuthCallback2(String username, String realm, char[] password) {
		super(username, realm, password);
	}
	
	/**
	 * Performs no action.
	 * 
	 * @return <code>false</code> to abort authentication
	 */
	public boolean loginFailed(String errorCode, String message, Calendar locktime) {
		// Ignores the code, message and lock time and never asks for a retry.
		return false;
	}

}
