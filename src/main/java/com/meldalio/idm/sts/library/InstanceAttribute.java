package com.meldalio.idm.sts.library;

/**
 * An attribute attached to an instance/user.
 *
 */
public interface InstanceAttribute extends Attribute {

	/**
	 * Return the corresponding Instance, if this is an Instance attribute
	 * @return the Instance or {@code null}
	 */
	public Instance getInstance();
	
}
