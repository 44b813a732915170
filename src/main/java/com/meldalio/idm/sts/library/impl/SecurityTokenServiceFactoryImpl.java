/*
 * Builds SecurityTokenService instances, either from a configuration the caller passes in or from
 * an XML configuration file. newService(callback) gets the file bytes from readConfigFileContent,
 * parses them into a DOM and copies each known child element of the root into a
 * SimpleConfiguration through the typed readers. It then hands off to newService(configuration,
 * callback). When no callback is passed, one is created by reflection from the configured class
 * name. Read, parse and value errors are rethrown as InvalidConfigurationException.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.AuthCallback;
import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.InvalidConfigurationException;
import com.meldalio.idm.sts.library.SecurityTokenService;
import com.meldalio.idm.sts.library.SecurityTokenServiceConfiguration;
import com.meldalio.idm.sts.library.SecurityTokenServiceFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SecurityTokenServiceFactoryImpl extends SecurityTokenServiceFactory {
	
	
	/**
	 * Element names of the root's children read by readConfigFile, plus the tag and attribute
	 * names used for the ssid mapping table and the test token block.
	 */
	public static class ConfigParam {
		public static final String STS_ENDPOINT_ADDRESS = "STSEndpointAddress";
		
		public static final String MAX_TOKEN_SERVICE_TIME_DIFFERENCE = "MaxTokenServiceTimeDifference";
		
		public static final String MAX_CACHED_TOKENS = "MaxCachedTokens";
		
		public static final String KEEP_CACHED_TOKENS = "KeepCachedTokens";
		
		public static final String AUTH_CALLBACK_CLASS = "AuthCallbackClass";
		
		public static final String SERVICE_ID = "ServiceId";
		
		public static final String SAM_ENDPOINT_ADDRESS = "SAMEndpointAddress";
		
		public static final String SAM_APP_ID = "SAMAppId";
		
		public static final String SAM_APP_SECRET = "SAMAppSecret";
		/** compulsory */
		public static final String TEST_MODE = "TestMode";
		
		public static final String PROXY_HOST = "ProxyHost";
		
		public static final String PROXY_PORT = "ProxyPort";
		
		public static final String VALIDATE_SIGNATURES_IF_PRESENT = "ValidateSignaturesIfPresent";
		
		public static final String SIMULATE_SAM = "SimulateSAM";
		
		public static final String TEST_TOKEN_PATH = "TestTokenPath";
		
		
		/** used as root-xml-tag of mapping table */
		public static final String SSIDMAPPINGS = "ssidmappings";
		
		/** used as element-xml-tag of mapping definition */
		public static final String MAPPING = "mapping";
		/** used as attribute-xml-tag of ssid of a mapping */
		public static final String SSID = "ssid";
		/** used as attribute-xml-tag of userid of a mapping */
		public static final String USERID = "userId";
		/** used as root-xml-tag of test token configuration */
		public static final String TEST_TOKENS = "TestTokens";
	}
	
	
	/**
	 * When this system property holds a non-blank path, the configuration is read from that file,
	 * and the classpath resource below is ignored.
	 */
	public static final String SYSTEM_PROPERTY_CONFIGURATION = "com.meldalio.idm.sts.library.configuration";
	
	/**
	 * Classpath resource used when the system property is unset or blank; the leading slash makes
	 * Class.getResourceAsStream resolve it from the classpath root rather than relative to this
	 * class's package.
	 */
	public static final String CLASSPATH_CONFIG_PATH = "/com/meldalio/idm/sts/library/libsts2cfg.xml";
	
	/**
	 * Most messages are prefixed with a method label; failures are logged at WARNING just before
	 * the matching exception is thrown.
	 */
	private static Logger logger = Logger.getLogger(SecurityTokenServiceFactoryImpl.class.getCanonicalName());
	

	@Override
	public SecurityTokenService newService(SecurityTokenServiceConfiguration configuration, AuthCallback callback) throws InvalidConfigurationException {
		String method = "newService() : ";
		logger.fine(method + "Start");
		if (configuration == null) {
			logger.warning(method + "configuration is null");
			throw new NullPointerException("configuration is null");
		}
		AuthCallback callbackInstance;
		if (callback != null) {
			callbackInstance = callback;
		} else {
			callbackInstance = createAuthCallbackInstance(configuration);
		}
		SecurityTokenService service = new SecurityTokenServiceImpl(configuration, callbackInstance);
		logger.fine(method + "End");
		return service;
	}
	
	
	@Override
	public SecurityTokenService newService(AuthCallback callback) throws InvalidConfigurationException {
		String method = "newService() : ";
		logger.fine(method + "Start");
		SecurityTokenServiceConfiguration config = readConfigFile();
		
		SecurityTokenService service = newService(config, callback);
		logger.fine(method + "End");
		return service;
	}
	
	
	/**
	 * Optional properties that are absent or blank are not set, so SimpleConfiguration keeps its
	 * own defaults for them. Properties are read in order, so an invalid earlier value, such as a
	 * non-numeric MaxCachedTokens, throws before a missing TestMode is reported.
	 */
	private SecurityTokenServiceConfiguration readConfigFile() throws InvalidConfigurationException {
		final String method = "readConfigFile() : ";
		
		byte[] configBytes = readConfigFileContent();
		SimpleConfiguration conf = new SimpleConfiguration();
		try {
			Document document = W3cDomHelpers.parseByteArray(configBytes);
			Element root = document.getDocumentElement();
			String stsEndpointAddress = readConfigProperty(root, ConfigParam.STS_ENDPOINT_ADDRESS);
			if (stsEndpointAddress != null) {
				conf.setStsEndpointAddress(stsEndpointAddress);
			}
			// Parsed as a long and then narrowed with intValue(), which keeps only the low 32
			// bits; for example 4294967297 becomes 1.
			Long maxTokenServiceTimeDifference = readConfigLongProperty(root, ConfigParam.MAX_TOKEN_SERVICE_TIME_DIFFERENCE);
			if (maxTokenServiceTimeDifference != null) {
				conf.setMaxTokenServiceTimeDifference(maxTokenServiceTimeDifference.intValue());
			}
			Integer maxCachedTokens = readConfigIntProperty(root, ConfigParam.MAX_CACHED_TOKENS);
			if (maxCachedTokens != null) {
				conf.setMaxCachedTokens(maxCachedTokens);
			}
			Integer keepCachedTokens = readConfigIntProperty(root, ConfigParam.KEEP_CACHED_TOKENS);
			if (keepCachedTokens != null) {
				conf.setKeepCachedTokens(keepCachedTokens);
			}
			String authCallbackClass = readConfigProperty(root, ConfigParam.AUTH_CALLBACK_CLASS);
			if (authCallbackClass != null) {
				conf.setAuthCallbackClass(authCallbackClass);
			}
			String serviceId = readConfigProperty(root, ConfigParam.SERVICE_ID);
			if (serviceId != null) {
				conf.setServiceId(serviceId);
			}
			String samEndpointAddress = readConfigProperty(root, ConfigParam.SAM_ENDPOINT_ADDRESS);
			if (samEndpointAddress != null) {
				conf.setSamEndpointAddress(samEndpointAddress);
			}
			String samAppid = readConfigProperty(root, ConfigParam.SAM_APP_ID);
			if (samAppid != null) {
				conf.setSamAppId(samAppid);
			}
			String samAppSec = readConfigProperty(root, ConfigParam.SAM_APP_SECRET);
			if (samAppSec != null) {
				conf.setSamAppSecret(samAppSec);
			}
			Boolean validateSignatureIfPresent = readConfigBooleanProperty(root, ConfigParam.VALIDATE_SIGNATURES_IF_PRESENT);
			if (validateSignatureIfPresent != null) {
				conf.setValidateSignatureIfPresent(validateSignatureIfPresent);
			}
			Boolean simulateSam = readConfigBooleanProperty(root, ConfigParam.SIMULATE_SAM);
			if (simulateSam != null) {
				conf.setSimulateSam(simulateSam);
			}
			String testTokenPath = readConfigProperty(root, ConfigParam.TEST_TOKEN_PATH);
			if (testTokenPath != null) {
				conf.setTestTokenPath(testTokenPath);
			}
			// Always set, even when the file has no ssidmappings element; in that case the map is
			// empty rather than null.
			Map<String, String> ssidmappings = readSsidMapping(root);
			conf.setSsidUserNameMappings(ssidmappings);
			String testTokens = readConfigTestTokens(root);
			if (testTokens != null) {
				conf.setTestTokenConfigFile(testTokens);
			}
			// TestMode is the one compulsory property: a missing or blank value fails the whole
			// load, while true/false/1/0 are accepted.
			Boolean testMode = readConfigBooleanProperty(root, ConfigParam.TEST_MODE);
			if (testMode == null) {
				String message = "config error: no value for 'TestMode' specified";
				logger.warning(method + message);
				throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
			} else {
				conf.setTestMode(testMode);
			}
			String proxyHost = readConfigProperty(root, ConfigParam.PROXY_HOST);
			if (proxyHost != null) {
				conf.setProxyHost(proxyHost);
			}
			// The port is stored as text; it is not checked to be numeric here.
			String proxyPort = readConfigProperty(root, ConfigParam.PROXY_PORT);
			if (proxyPort != null) {
				conf.setProxyPort(proxyPort);
			}
			return conf;
		} catch (ParserConfigurationException e) {
			logger.log(Level.WARNING, method + "error while reading config file", e);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "error while reading config file: " + e.getMessage());
		} catch (SAXException e) {
			logger.log(Level.WARNING, method + "error while reading config file", e);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "error while reading config file: " + e.getMessage());
		} catch (IOException e) {
			logger.log(Level.WARNING, method + "error while reading config file", e);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "error while reading config file: " + e.getMessage());
		}
	}
	
	/**
	 * Chooses the source first: the file named by the system property, otherwise the classpath
	 * resource. It then reads the whole stream into memory, so the caller parses from a byte array
	 * and never holds an open stream.
	 */
	private byte[] readConfigFileContent() throws InvalidConfigurationException {
		final String method = "getConfigFileInputStream() : ";
		// Read configuration file
		String configpath = System.getProperty(SYSTEM_PROPERTY_CONFIGURATION);
		InputStream instream;
		// A property that is only whitespace counts as unset, so the code falls back to the
		// classpath resource instead of trying to open a blank path.
		if (configpath != null && ! "".equals(configpath.trim())) {
			logger.info(method+"system property '"+SYSTEM_PROPERTY_CONFIGURATION+"' is defined -> loading configuration from file: "+configpath);
			try {
				instream = new FileInputStream(configpath);
			} catch (FileNotFoundException e) {
				String message = "configuration file not found: "+configpath;
				logger.log(Level.WARNING, method + message, e);
				throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
			}
		} else {
			logger.info(method+"system property '"+SYSTEM_PROPERTY_CONFIGURATION+"' isn't defined -> loading configuration from classpath resource: "+CLASSPATH_CONFIG_PATH);
			// getResourceAsStream returns null rather than throwing when the resource is missing,
			// which is why null is checked right after.
			instream = this.getClass().getResourceAsStream(CLASSPATH_CONFIG_PATH);
			if (instream == null) {
				String message = "configuration file not found in classpath: "+CLASSPATH_CONFIG_PATH;
				logger.warning(method + message);
				throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
			}
		}
		try {
			instream = new BufferedInputStream(instream);
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop; a 2500-byte file is copied in
			// chunks of 1024, 1024 and 452 bytes.
			while(0 < (len = instream.read(buffer))) {
				byteOutStream.write(buffer, 0, len);
			}
			buffer = byteOutStream.toByteArray();
			return buffer;
		} catch (IOException e) {
			logger.log(Level.WARNING, method + "error while reading config file", e);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "error while reading config file: " + e.getMessage());
		} finally {
				// Closing the buffered wrapper also closes the underlying file or resource stream.
				// A failure to close is only logged, so bytes already read are still returned.
				try {
					instream.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, method + "error while closing stream", e);
				}
		}
	}
	
	
	/**
	 * Returns the trimmed text of the named child element, or null when the element is missing or
	 * holds only whitespace. For example, " 30 " yields "30", and "   " is treated as absent.
	 */
	private String readConfigProperty(Element configElement, String property) {
		String value = W3cDomHelpers.getSingleChildElementText(configElement, property, null);
		if (value == null || value.trim().equals("")) {
			return null;
		} else {
			value = value.trim();
			return value;
		}
	}
	
	/**
	 * Long.valueOf runs on the already trimmed text; a value such as "30s" fails with
	 * NumberFormatException, which becomes an exception naming the property and the rejected text.
	 */
	private Long readConfigLongProperty(Element configElement, String property) throws InvalidConfigurationException {
		final String method = "readConfigIntProperty() : ";
		String string = readConfigProperty(configElement, property);
		if (string == null) {
			return null;
		} else {
			try {
				Long longValue = Long.valueOf(string);
				return longValue;
			} catch (NumberFormatException e) {
				String message = "configuration error: invalid value for property '"+property+"': " + string;
				logger.log(Level.WARNING, method + message, e);
				throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
			}
		}
	}
	
	
	/**
	 * Same path as the long reader, but values outside the int range, such as "3000000000", also
	 * fail as invalid instead of being narrowed.
	 */
	private Integer readConfigIntProperty(Element configElement, String property) throws InvalidConfigurationException {
		final String method = "readConfigIntProperty() : ";
		String string = readConfigProperty(configElement, property);
		if (string == null) {
			return null;
		} else {
			try {
				Integer intValue = Integer.valueOf(string);
				return intValue;
			} catch (NumberFormatException e) {
				String message = "configuration error: invalid value for property '"+property+"': " + string;
				logger.log(Level.WARNING, method + message, e);
				throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
			}
		}
	}
	
	
	/**
	 * "true" and "false" match in any case, while "1" and "0" must match exactly. For example,
	 * "TRUE" gives true and "yes" throws. A null return means the property was absent or blank.
	 */
	private Boolean readConfigBooleanProperty(Element configElement, String property) throws InvalidConfigurationException {
		final String method = "readConfigBooleanProperty() : ";
		String string = readConfigProperty(configElement, property);
		if (string == null) {
			return null;
		} else if ("true".equalsIgnoreCase(string) || "1".equals(string)) {
			return true;
		} else if ("false".equalsIgnoreCase(string) || "0".equals(string)) {
			return false;
		} else {
			String message = "configuration error: invalid value for property '"+property+"': " + string;
			logger.warning(method+message);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
		}
	}
	
	
	/**
	 * Builds the ssid-to-userId map from the mapping children of the ssidmappings element. A
	 * missing table gives an empty map, and one bad entry fails the whole configuration.
	 */
	private Map<String, String> readSsidMapping(Element configElement) throws InvalidConfigurationException {
		final String method = "readSsidMapping() : ";
		Map<String, String> ssidmappings = new HashMap<String, String>();
		Element ssidMappingsElement = W3cDomHelpers.getSingleChildElement(configElement, ConfigParam.SSIDMAPPINGS, null);
		if (ssidMappingsElement == null) {
			return ssidmappings;
		}
		List<Element> mappingElements = W3cDomHelpers.getChildrenElements(ssidMappingsElement, ConfigParam.MAPPING, null);
		for (Element mappingElement : mappingElements) {
			// DOM getAttribute returns an empty string for a missing attribute, so the blank check
			// below is what rejects mapping elements lacking ssid or userId.
			String ssid = mappingElement.getAttribute(ConfigParam.SSID);
			String userid = mappingElement.getAttribute(ConfigParam.USERID);
			if (ssid == null || ssid.trim().length() == 0 || userid == null || userid.trim().length() == 0) {
				String message = "invalid ssid mapping found in configuration. SSID='"+ssid+"', UserID='"+userid+"'";
				logger.warning(method+message);
				throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
			} else {
				// Keys and values are stored untrimmed. A repeated ssid silently replaces the
				// earlier userId, so the last mapping in document order wins.
				ssidmappings.put(ssid, userid);
			}
		}
		return ssidmappings;
	}
	
	
	/**
	 * Returns the TestTokens element serialized to a string by W3cDomHelpers, or null when the
	 * element is missing. This is the only reader that reports failures with INVALID_TESTTOKENFILE
	 * instead of INVALID_CONFIGURATION.
	 */
	private String readConfigTestTokens(Element configurationElement) throws InvalidConfigurationException {
		final String method = "readConfigTestTokens() : ";
		Element elementTestTokens = W3cDomHelpers.getSingleChildElement(configurationElement, ConfigParam.TEST_TOKENS, null);
		if (elementTestTokens == null) {
			return null;
		} else {
			try {
				String testTokens = W3cDomHelpers.toString(elementTestTokens);
				return testTokens;
			} catch (TransformerException e) {
				String message = "error while reading test tokens configuration: " + e.getMessage();
				logger.log(Level.WARNING, method + message, e);
				throw new InvalidConfigurationException(ErrorCode.INVALID_TESTTOKENFILE, message);
			}
		}
	}
	
	
	/**
	 * Loads the configured class by name, checks that it implements AuthCallback and creates it
	 * through its no-argument constructor. Each reflective failure becomes an
	 * InvalidConfigurationException naming the class.
	 */
	private AuthCallback createAuthCallbackInstance(SecurityTokenServiceConfiguration configuration) throws InvalidConfigurationException {
		final String method = "createAuthCallbackInstance() : ";
		String authCallbackClassName = configuration.getAuthCallbackClass();
		if (authCallbackClassName == null || authCallbackClassName.trim().length() == 0) {
			logger.warning(method + "config parameter '"+ConfigParam.AUTH_CALLBACK_CLASS+"' is missing");
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "no AuthCallbackClass specified");
		}
		try {
			// Class.forName resolves the name with the class loader that loaded this factory, so
			// the callback class must be visible to that loader.
			@SuppressWarnings("rawtypes") Class authCallbackClass = Class.forName(authCallbackClassName);
			// The type check comes before instantiation, so a class that does not implement
			// AuthCallback is never constructed and the later cast cannot fail.
			if (! AuthCallback.class.isAssignableFrom(authCallbackClass)) {
				logger.warning(method + "config parameter '"+ConfigParam.AUTH_CALLBACK_CLASS+"' is invalid: "+ authCallbackClassName+" is no subclass of AuthCallback");
				throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "invalid AuthCallbackClass: "+authCallbackClassName);
			} else {
				// Class.newInstance needs a no-argument constructor. An abstract class, an
				// interface or a class without such a constructor leads to InstantiationException,
				// and a constructor that is not accessible leads to IllegalAccessException.
				AuthCallback instance = (AuthCallback) authCallbackClass.newInstance();
				return instance;
			}
		} catch (ClassNotFoundException e) {
			logger.log(Level.WARNING, method + "config parameter '"+ConfigParam.AUTH_CALLBACK_CLASS+"' is invalid: class '"+authCallbackClassName+"' not found", e);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "AuthCallbackClass not found: "+authCallbackClassName);
		} catch (InstantiationException e) {
			logger.log(Level.WARNING, method + "error while instantiating configured AuthCallbackClass '"+authCallbackClassName+"'", e);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "error while instantiating AuthCallbackClass: "+authCallbackClassName);
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, method + "error while accessing AuthCallbackClass '"+authCallbackClassName+"'", e);
			throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, "error while accessing AuthCallbackClass: "+authCallbackClassName);
		}
	}

	


}
