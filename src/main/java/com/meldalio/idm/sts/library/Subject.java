package com.meldalio.idm.sts.library;

/**
 * The subject of a token.
 *
 */
public interface Subject {
	
	/**
	 * Get the subject's name
	 * @return the name
	 */
	public String getName();
	
	/**
	 * Get the subject's name format
	 * @return the name format
	 */
	public String getFormat();
	
	/**
	 * Get the subject's realm
	 * 
	 * @return the realm
	 */
	public String getRealm();
	
	/**
	 * Get the subject's confirmation method
	 * @return the confirmation method
	 */
	public String getConfirmation();
	
}
