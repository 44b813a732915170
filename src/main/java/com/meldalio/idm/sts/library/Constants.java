package com.meldalio.idm.sts.library;

/**
 * Constants for use by methods of {@link SecurityTokenService}
 *
 */
public interface Constants {
	
	/**
	 * Token format: SAML 2
	 */
	public static final String TOKEN_FORMAT_SAML20 = "saml20";
	
	/**
	 * Token encoding: XML
	 */
	public static final String TOKEN_ENCODING_XML = "text/xml";
	/**
	 * Token encoding: Base64
	 */
	public static final String TOKEN_ENCODING_BASE64 = "text/base64";	
	
}
