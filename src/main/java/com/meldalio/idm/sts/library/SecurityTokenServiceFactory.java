package com.meldalio.idm.sts.library;

import com.meldalio.idm.sts.library.impl.SecurityTokenServiceFactoryImpl;

/**
 * This factory can be used to create new instances of {@link SecurityTokenService}
 * classes.
 *
 */
public abstract class SecurityTokenServiceFactory {
	
	/**
	 * Create an instance of the factory
	 * @return a factory instance
	 */
	public static SecurityTokenServiceFactory createFactory() {
		// Always builds the built-in implementation, with a new instance on every call and no
		// caching or lookup by configuration. Callers depending on this abstract type are
		// unaffected if the returned implementation changes. The newService methods below may
		// throw InvalidConfigurationException when setup fails.
		return new SecurityTokenServiceFactoryImpl();
	}

	/**
	 * Create a new SecurityTokenService instance
	 * @param callback the callback that should be used for authenticating the user
	 * @return the new instance
	 */
	public abstract SecurityTokenService newService(AuthCallback callback) throws InvalidConfigurationException;
	
	/**
	 * Create a new SecurityTokenService instance with a given configuration.
	 * @param configuration the configuration for the new instance
	 * @param callback the callback that should be used for authenticating the user
	 * @return the new instance
	 */
	public abstract SecurityTokenService newService(SecurityTokenServiceConfiguration configuration, AuthCallback callback) throws InvalidConfigurationException;
	
}
