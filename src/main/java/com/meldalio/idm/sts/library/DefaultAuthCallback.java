package com.meldalio.idm.sts.library;

/**
 * Simple default implementation of the {@link AuthCallback} interface.
 * 
 * This class uses stored usernames and passwords to log into the user's
 * account. It requires a realm name as input parameter as well.
 * 
 * This class provides no login attempt limitation or logging facility.
 * 
 */
public class DefaultAuthCallback implements AuthCallback {

	private String username;
	private String realm;
	private char[] password;
	
	/**
	 * The password array is stored as given, not copied, so clear() also blanks the caller's
	 * array.
	 */
	public DefaultAuthCallback(String username, String realm, char[] password) {
		this.username = username;
		this.realm = realm;
		this.password = password;
	}
	
	public char[] getPassword() {
		// Returns a copy so that callers wiping their result cannot blank the stored password.
		char[] tmpPassword = new char[password.length];
		System.arraycopy(password, 0, tmpPassword, 0, password.length);
		return tmpPassword;
	}

	public String getRealm() {
		return this.realm;
	}

	public String getUsername() {
		return this.username;
	}
	
	/**
	 * Clears all login info
	 */
	public void clear() {
		// Overwrites the characters in place; nulling the reference alone would leave them in
		// memory.
		for (int i = 0; i < password.length; i++) {
			password[i] = (char)0;
		}
		
		username = null;
		realm = null;
	}
	
	/**
	 * Wipes the credentials at garbage collection as a fallback when clear() was never called.
	 */
	public void finalize() {
		clear();
	}
	
	/**
	 * Performs no action.
	 * 
	 * @return always <code>false</code>
	 */
	public boolean loginFailed() {
		// Never asks for a retry, so a failed login is not attempted again.
		return false;
	}

}
