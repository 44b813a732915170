package com.meldalio.idm.sts.library;

import java.util.Calendar;

/**
 * Extension of the {@link AuthCallback} that adds a variant
 * of the loginFailed() method that provides information about
 * cause and lock time.
 *
 */
public interface AuthCallback2 extends AuthCallback {
	
	/**
	 * Callback for checking if login failed. If the STS library has 
	 * trouble logging into the user's account, it will invoke
	 * this callback to determine if it should retry.
	 * @param code the error code
	 * @param message an error message 
	 * @param lockedUntil the time until logins are blocked
	 * @return <code>true</code> if another login attempt should be made; 
	 * <code>false</code> otherwise
	 */
	public abstract boolean loginFailed(String code, String message, Calendar lockedUntil);

}
