package com.meldalio.idm.sts.library;

import java.util.Map;

/**
 * This interface provides read access to all configuration options that need to be
 * specified for creating a SecurityTokenService instance.
 *
 */
public interface SecurityTokenServiceConfiguration {
	
	/**
	 * Get the configured number of cached tokens to keep.
	 * 
	 * @return the number of cached tokens to keep
	 */	
	public int getKeepCachedTokens();
	
	
	/**
	 * Get the name of the AuthCallback class that will be used during
	 * {@link SecurityTokenService} creation.
	 *  
	 * @return the full class name of the AuthCallback
	 */
	public String getAuthCallbackClass();
	
	/**
	 * The app id for use by the STS when talking to the SAM server.
	 * 
	 * @return the configured app id.
	 */
	public String getSAMAppId();
	
	/**
	 * The app secret for use by the STS when talking to the SAM server.
	 * 
	 * @return the configured app secret.
	 */
	public String getSAMAppSecret();
	
	/**
	 * Get the SAM endpoint URL.
	 * 
	 * @return the SAM endpoint URL
	 */
	public String getSAMEndpointAddress();
	
	/**
	 * Get the name of the file that holds the test token collection.
	 * 
	 * @return the test token configuration file
	 */
	public String getTestTokenConfigFile();
	
	/**
	 * Get the configured ServiceId configuration property.
	 * @return the service id
	 */
	public String getServiceId();
	
	/**
	 * Get the path for test token files.
	 * 
	 * @return the test token path
	 */
	public String getTestTokenPath();
	
	/**
	 * Get the path and name of the STS certificate file.
	 * 
	 * @return the STS certificate file
	 */
	public String getSTSCertificateFile();
	
	/**
	 * Get the STS's endpoint address.
	 * 
	 * @return the STS Endpoint Address
	 */
	public String getSTSEndpointAddress();
	
	/**
	 * Get the configured STS issuer name.
	 * @return the issuer name
	 */
	public String getSTSIssuerName();
	
	/**
	 * Get the maximum time difference the tokens returned by the
	 * STS are allowed to differ.
	 * 
	 * @return the maximum time difference
	 */
	public long getMaxTokenServiceTimeDifference();
	
	/**
	 * Get the limit for cached tokens.
	 * 
	 * @return the maximum number of cached tokens
	 */
	public int getMaxCachedTokens();
	
	/**
	 * True if the test mode is configured; false otherwise
	 */
	public boolean isTestMode();
	
	/**
	 * Tells whether the STS library will validate the digital signature
	 * of the returned tokens if present.
	 * 
	 * @return whether to validate the token signature
	 */
	public boolean isValidateSignatureIfPresent();

	/**
	 * Tells whether the library should simulate the SAM server.
	 * @return whether to simulate the SAM server
	 */
	public boolean isSimulateSAM();
	
	/**
	 * Get the mappings from SSID to user name.
	 * @return the SSID to user name mappings
	 */
	public Map<String, String> getSSIDUserNameMappings();
	
	/**
	 * Get the proxy host configured in this configuration object
	 * @return the proxy host
	 */
	public String getProxyHost();
	
	/**
	 * Get the proxy port configured in this configuration object
	 * @return the port, as a string
	 */
	public String getProxyPort();
	
}
