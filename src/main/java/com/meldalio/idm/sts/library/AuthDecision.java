package com.meldalio.idm.sts.library;

import java.util.Date;

/**
 * A feature-level yes/no decision carried in a token; the authentication instant may be null.
 */
public interface AuthDecision {

	/**
	 * Gets the IAM feature
	 * @return the feature
	 */
	public abstract String getFeature();

	/**
	 * Gets the decision. Either {@code true} or {@code false}
	 * @return the decision
	 */
	public abstract boolean getDecision();

	/**
	 * Gets the AuthnInstant of the underlying session. May be null.
	 * @return the AuthnInstant or null.
	 */
	public abstract Date getAuthnInstant();

}
