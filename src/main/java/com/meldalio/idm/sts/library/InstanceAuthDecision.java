package com.meldalio.idm.sts.library;

/**
 * Decision bound to an instance; getInstance may return null.
 */
public interface InstanceAuthDecision extends AuthDecision {

	/**
	 * Gets the Instance for which the decision was made, if this is an
	 * instance decision
	 * @return the Instance or {@code null}
	 */
	public abstract Instance getInstance();

}
