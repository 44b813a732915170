package com.meldalio.idm.sts.library;

import org.w3c.dom.Element;

/**
 * A Security Token Service that allows for obtaining and validating security tokens.
 *
 */
public interface SecurityTokenService {
	
	/**
	 * Set a callback interface called for retrieving username and password. 
	 * @param callback a callback implementation 
	 * @see AuthCallback
	 */
	public abstract void setAuthCallback(AuthCallback callback);
	
	/**
	 * Retrieves one or more security tokens from the given set of services within a session context.
	 * 
	 * To remove session data, call the {@link #invalidateTokensForSession(String) invalidateTokensForSession} or
	 * {@link #invalidateAllTokens() invalidateAllTokens} method.
	 *
	 * @param serviceIds an array of one or more service IDs to receive tokens for
	 * @param sessionId the session context information
	 * @param lifetime the desired lifetime in milliseconds of the tokens
	 * @return an array of SecurityTokens
	 * @throws STSException if an internal error occurs or the user is not authorized to receive the token 
	 */
	public abstract SecurityToken[] getTokensForSession(String[] serviceIds, String sessionId, long lifetime)
			throws STSException;
	
	/**
	 * Retrieves one or more security tokens from the given set of services using the configured AuthCallback method.
	 *
	 * @param serviceIds an array of one or more service IDs for which tokens should be generated
	 * @param lifetime the desired lifetime of the token assertion in milliseconds
	 * @return an array of generated security tokens
	 * @throws STSException if an internal error occurs or the user is not authorized to receive the token 
	 */
	public abstract SecurityToken[] getTokens(String[] serviceIds, long lifetime) throws STSException;

	/**
	 * Retrieves one or more security tokens from the given set of services using the configured AuthCallback method,
	 * accepting any token that is still valid.
	 *
	 * @param serviceIds an array of one or more service IDs for which tokens should be generated
	 * @return an array of generated security tokens
	 * @throws STSException if an internal error occurs or the user is not authorized to receive the token 
	 */
	public abstract SecurityToken[] getTokens(String[] serviceIds) throws STSException;
	
	/**
	 * Retrieves one or more security tokens from the given set of services on behalf of the given user ID.
	 *  
	 * @param serviceIds an array of one or more service IDs for which tokens should be generated
	 * @param userId the user ID
	 * @param userIdType the type of the user ID
	 * @param userAttributes an array of attribute names to be fetched
	 * @param lifetime the desired lifetime of the token assertion in milliseconds
	 * @return an array of generated security tokens
	 * @throws STSException if an internal error occurs or the user is not authorized to receive the token 
	 */
	public abstract SecurityToken[] getTokensForUserID(String[] serviceIds, String userId, IDType userIdType, String[] userAttributes, long lifetime) throws STSException;
	
	/**
	 * Like {@link #getTokensForUserID(String[], String, IDType, String[], long)}, but allows
	 * the specification of an additional IAM profile.
	 *  
	 * @param serviceIds an array of one or more service IDs for which tokens should be generated
	 * @param userId the user ID
	 * @param userIdType the type of the user ID
	 * @param userAttributes an array of attribute names to be fetched
	 * @param profile the identifier of the profile
	 * @param lifetime the desired lifetime of the token assertion in milliseconds
	 * @return an array of generated security tokens
	 * @throws STSException if an internal error occurs or the user is not authorized to receive the token 
	 */
	public abstract SecurityToken[] getTokensForUserIDAndProfile(String[] serviceIds, String userId, IDType userIdType, String[] userAttributes, String profile, long lifetime) throws STSException;
	
	/**
	 * Re-creates a security token from its text serialization.
	 * @param serializedToken the token serialization
	 * @param format the token format identifier, e.g. {@link Constants#TOKEN_FORMAT_SAML20}
	 * @return the token object
	 * @throws InvalidTokenException if the token data are corrupted
	 * @throws InvalidTokenFormatException if the token format is not known
	 */
	public abstract SecurityToken deserializeToken(String serializedToken, String format)
			throws InvalidTokenException, InvalidTokenFormatException;

	/**
	 * Re-creates a security token from its text serialization in a given encoding.
	 * @param serializedToken the token serialization
	 * @param format the token format identifier, e.g. {@link Constants#TOKEN_FORMAT_SAML20}
	 * @param encoding the used encoding, e.g. {@link Constants#TOKEN_ENCODING_BASE64}
	 * @return the token
	 * @throws InvalidTokenException if the token data are corrupted
	 * @throws InvalidTokenEncodingException if the encoding is unknown
	 * @throws InvalidTokenFormatException if the token format is not known
	 */
	public abstract SecurityToken deserializeToken(String serializedToken, String format, String encoding)
			throws InvalidTokenException, InvalidTokenEncodingException, InvalidTokenFormatException;
	
	/**
	 * Re-creates a security token from an XML element.
	 * @param element the token element
	 * @param format the token format identifier
	 * @return the token object
	 * @throws InvalidTokenException if the token data are corrupted
	 * @throws InvalidTokenFormatException if the token format is not known
	 */
	public abstract SecurityToken deserializeToken(Element element, String format)
			throws InvalidTokenException, InvalidTokenFormatException;

	/**
	 * Destroy all cached tokens for a set of services.
	 * 
	 * @param serviceIds an array of the service IDs to be invalidated
	 */
	public abstract void invalidateTokensForServices(String[] serviceIds);
	
	/**
	 * Destroy all cached tokens within a session context.
	 * 
	 * @param sessionId the session context of the token
	 */
	public abstract void invalidateTokensForSession(String sessionId);
	
	/**
	 * Destroy all cached tokens that are associated with a given user ID.
	 * 
	 * @param userId the user ID for the token to be invalidated
	 */
	public abstract void invalidateTokensForUserID(String userId);

	/**
	 * Destroy all cached tokens.
	 */
	public abstract void invalidateAllTokens();
	
}
