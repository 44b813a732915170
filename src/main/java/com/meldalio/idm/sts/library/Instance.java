package com.meldalio.idm.sts.library;

/**
 * Information about a user or instance.
 *
 */
public interface Instance {
	
	/**
	 * Get the INID of the user/instance 
	 * @return the INID
	 */
	public String getINID();
	
	/**
	 * Get the instance type ID of the user/instance
	 * @return the instance type ID
	 */
	public String getInstanceType();
	
}
