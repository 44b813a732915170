package com.meldalio.idm.sts.library;

/**
 * An attribute that is not attached to an instance/user.
 *
 */
public interface Attribute {
	
	/**
	 * Get the attribute name 
	 * @return the name
	 */
	public String getName();
	
	/**
	 * Get the attribute format (name format)
	 * @return the name format
	 */
	public String getNameFormat();
	
	/**
	 * Get the attribute value
	 * @return the value
	 */
	public String getValue();

}
