package com.meldalio.idm.sts.library;

/**
 * Supplies credentials on demand; the password is a char array so that callers can overwrite it
 * once it is no longer needed.
 */
public interface AuthCallback {

	/**
	 * Username for authenticating against the STS
	 * @return the username
	 */
	public abstract String getUsername();

	/**
	 * Password for authenticating against the STS
	 * @return username password
	 */
	public abstract char[] getPassword();

	/**
	 * The realm or other organizational unit in which the user is located
	 * @return the realm or other OU
	 */
	public abstract String getRealm();

	/**
	 * Callback for checking if login failed. If the STS library has 
	 * trouble logging into the user's account, it will invoke
	 * this callback to determine if it should retry.
	 * @return <code>true</code> if another login attempt should be made; <code>false</code> otherwise
	 */
	public abstract boolean loginFailed();

}
