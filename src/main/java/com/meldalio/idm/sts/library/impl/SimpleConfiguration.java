package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.SecurityTokenServiceConfiguration;

import java.util.Map;

/**
 * Configuration data bean class for the security library.
 */
public class SimpleConfiguration implements SecurityTokenServiceConfiguration {

    /**
     * Default allowed clock skew in milliseconds (10 seconds), applied on both sides of a token's
     * validity window.
     */
    public static final int DEFAULT_MAX_TOKEN_SERVICE_TIME_DIFFERENCE = 10000;
    public static final int DEFAULT_MAX_CACHED_TOKENS = 10;
    /**
     * The default kept count (5) stays below the default maximum (10), as setKeepCachedTokens
     * requires.
     */
    public static final int DEFAULT_KEEP_CACHED_TOKENS = 5;
    public static final boolean DEFAULT_TEST_MODE = false;
    public static final boolean DEFAULT_SIMULATE_SAM = false;
    public static final boolean DEFAULT_VALIDATE_SIGNATURE_IF_PRESENT = false;
    /**
     * Ports are kept as strings because they are copied directly into the http.proxyPort system
     * property.
     */
    public static final String DEFAULT_PROXY_PORT = "3128";

    private int keepCachedTokens = DEFAULT_KEEP_CACHED_TOKENS;
    private int maxCachedTokens = DEFAULT_MAX_CACHED_TOKENS;
    private long maxTokenServiceTimeDifference = DEFAULT_MAX_TOKEN_SERVICE_TIME_DIFFERENCE;
    private String samAppId;
    private String samAppSecret;
    private String samEndpointAddress;
    /**
     * Null until set. Callers must handle a missing map.
     */
    private Map<String, String> ssidUserNameMappings;
    private String stsEndpointAddress;
    private String testTokenPath;
    private String testTokenConfigFile;
    private boolean simulateSam = DEFAULT_SIMULATE_SAM;
    private boolean testMode = DEFAULT_TEST_MODE;
    private boolean validateSignatureIfPresent = DEFAULT_VALIDATE_SIGNATURE_IF_PRESENT;
    private String authCallbackClass;
    private String serviceId;
    private String stsCertificateFile;
    private String stsIssuerName;
    private String proxyPort = DEFAULT_PROXY_PORT;
    /**
     * Null means no proxy. The service only sets the proxy properties when a host is given, and
     * then uses proxyPort, which defaults to 3128.
     */
    private String proxyHost;

    @Override
    public int getKeepCachedTokens() {
        return keepCachedTokens;
    }

    @Override
    public int getMaxCachedTokens() {
        return maxCachedTokens;
    }

    @Override
    public long getMaxTokenServiceTimeDifference() {
        return maxTokenServiceTimeDifference;
    }

    @Override
    public String getSAMAppId() {
        return samAppId;
    }

    @Override
    public String getSAMAppSecret() {
        return samAppSecret;
    }

    @Override
    public String getSAMEndpointAddress() {
        return samEndpointAddress;
    }

    @Override
    public Map<String, String> getSSIDUserNameMappings() {
        return ssidUserNameMappings;
    }

    @Override
    public String getSTSEndpointAddress() {
        return stsEndpointAddress;
    }

    @Override
    public String getTestTokenPath() {
        return testTokenPath;
    }

    @Override
    public String getTestTokenConfigFile() {
        return testTokenConfigFile;
    }

    @Override
    public boolean isSimulateSAM() {
        return simulateSam;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public boolean isValidateSignatureIfPresent() {
        return validateSignatureIfPresent;
    }

    @Override
    public String getAuthCallbackClass() {
        return authCallbackClass;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String getSTSCertificateFile() {
        return this.stsCertificateFile;
    }

    @Override
    public String getSTSIssuerName() {
        return this.stsIssuerName;
    }
    
    @Override
    public String getProxyHost() {
        return this.proxyHost;
    }
    
    /**
     * Unlike the other getters, this is not marked as an interface override, yet the service reads
     * it through the configuration interface.
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Initialize the number of cached tokens to keep after at least
     * <code>maxCachedTokens</code> tokens have been requested.
     * <em>Must be smaller than configured maximum.</em>
     * @param keepCachedTokens the number
     * @see #setMaxCachedTokens(int)
     */
    public void setKeepCachedTokens(int keepCachedTokens) {
        this.keepCachedTokens = keepCachedTokens;
    }

    /**
     * Set the maximum numbers of tokens to cache. Defaults to 10.
     * @param maxCachedTokens
     * @see #setKeepCachedTokens(int)
     */
    public void setMaxCachedTokens(int maxCachedTokens) {
        this.maxCachedTokens = maxCachedTokens;
    }

    /**
     * Set the maximum time difference between the time stamps of arrival and time of issuance
     * in the received security token in milliseconds. Used to calculate if the token
     * is still valid.
     * @param maxTokenServiceTimeDifference the milliseconds
     */
    public void setMaxTokenServiceTimeDifference(long maxTokenServiceTimeDifference) {
        this.maxTokenServiceTimeDifference = maxTokenServiceTimeDifference;
    }

    /**
     * Set the SAM application id used for identifying the application to the SAM
     * server.
     * @param samAppId the id
     */
    public void setSamAppId(String samAppId) {
        this.samAppId = samAppId;
    }

    /**
     * Set the SAM application secret used for authenticating the application to the SAM
     * server.
     * @param samAppSecret the shared secret
     */
    public void setSamAppSecret(String samAppSecret) {
        this.samAppSecret = samAppSecret;
    }

    /**
     * Set the URL location of the SAM service.
     * @param samEndpointAddress
     */
    public void setSamEndpointAddress(String samEndpointAddress) {
        this.samEndpointAddress = samEndpointAddress;
    }

    /**
     * Contains a map from WebSSO Session IDs to UserIDs (i.e. email addresses or mobile phone numbers).
     * Used for simulating SAM's behaviour.
     * @param ssidUserNameMappings the map
     */
    public void setSsidUserNameMappings(Map<String, String> ssidUserNameMappings) {
        this.ssidUserNameMappings = ssidUserNameMappings;
    }

    /**
     * Set the URL location of the STS service.
     * @param stsEndpointAddress
     */
    public void setStsEndpointAddress(String stsEndpointAddress) {
        this.stsEndpointAddress = stsEndpointAddress;
    }

    /**
     * Path to directory containing files with simulated tokens.
     * @param testTokenPath the path
     */
    public void setTestTokenPath(String testTokenPath) {
        this.testTokenPath = testTokenPath;
    }

    /**
     * Set the name of the config file for the test token supplier in classpath
     * @param filename filename, preferrably relative to package path
     * @see TestTokenSupplier
     */
    public void setTestTokenConfigFile(String filename) {
        this.testTokenConfigFile = filename;
    }

    /**
     * @see #isSimulateSAM()
     */
    public void setSimulateSam(boolean simulateSam) {
        this.simulateSam = simulateSam;
    }

    /**
     * @see #isTestMode()
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * @see #isValidateSignatureIfPresent()
     */
    public void setValidateSignatureIfPresent(boolean validateSignatureIfPresent) {
        this.validateSignatureIfPresent = validateSignatureIfPresent;
    }

    /**
     * Set the authentication callback class. Must implement the interface
     * {@link com.meldalio.idm.sts.library.AuthCallback}.
     * @param authCallbackClass the class name. 
     */
    public void setAuthCallbackClass(String authCallbackClass) {
        this.authCallbackClass = authCallbackClass;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setSTSCertificateFile(String stsCertificateFile) {
        this.stsCertificateFile = stsCertificateFile;
    }

    public void setSTSIssuerName(String stsIssuerName) {
        this.stsIssuerName = stsIssuerName;
    }

    /**
     * Host name of proxy server, if required
     * @param proxyHost the host
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }
    
    /**
     * Port Number of proxy server, if required
     * @param proxyPort, defaults to 3128
     */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

}
