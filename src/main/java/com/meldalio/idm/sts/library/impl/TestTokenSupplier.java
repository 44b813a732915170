/*
 * Serves security tokens in test mode from files instead of requesting them from a live token
 * service. Construction loads the test configuration once, either as an inline XML string or as a
 * file under the test token path. Each TokenReference element names a token file whose UTF-8 text
 * is deserialized without validation and stored in tokenMap under a tab-separated service, user
 * and profile key, while its ids are collected into the known-id sets. Each lookup method first
 * checks the requested ids against those sets, then builds keys the same way and returns the
 * stored tokens in request order, failing with MissingTokenException when a key is absent.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.AuthCallback;
import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.IDType;
import com.meldalio.idm.sts.library.InvalidConfigurationException;
import com.meldalio.idm.sts.library.InvalidProfileFailure;
import com.meldalio.idm.sts.library.InvalidSessionFailure;
import com.meldalio.idm.sts.library.InvalidTokenEncodingException;
import com.meldalio.idm.sts.library.InvalidTokenException;
import com.meldalio.idm.sts.library.InvalidTokenFormatException;
import com.meldalio.idm.sts.library.InvalidUserIDFailure;
import com.meldalio.idm.sts.library.MissingTokenException;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenServiceConfiguration;
import com.meldalio.idm.sts.library.UnknownUserDomainException;
import com.meldalio.idm.sts.library.WrongServiceIdException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A mock {@link TokenSupplier} to be used when running in Test Mode.
 * Reads STS tokens from the files referenced by the test token configuration
 * and provides them on request (without calling an actual STS).
 */
class TestTokenSupplier
implements TokenSupplier
{
  private static Logger logger = Logger.getLogger(TestTokenSupplier.class.getCanonicalName());
  
  private SecurityTokenServiceImpl tokenService;
  private SecurityTokenServiceConfiguration serviceConfig;
  /**
   * Keyed by buildKey output, e.g. "svcA\tuser1@domainA\t*"; filled only during construction, and
   * a later TokenReference with the same key replaces an earlier one.
   */
  private Map<String, SecurityToken> tokenMap;
  /**
   * Holds only the part of each configured user id before the @, while knownUserDomains holds the
   * part after it; validateIds checks the two halves independently.
   */
  private Set<String> knownUserIds = new HashSet<String>();
  private Set<String> knownUserDomains = new HashSet<String>();
  private Set<String> knownServiceIds = new HashSet<String>();
  private Set<String> knownProfileIds = new HashSet<String>();
  
  /**
   * Element and attribute names read from the test token configuration XML.
   */
  private static final String TAGNAME_TOKEN = "TokenReference";
  private static final String ATTRNAME_USERID = "userId";
  private static final String ATTRNAME_SERVICEID = "serviceId";
  private static final String ATTRNAME_PROFILE = "profile";
  private static final String ATTRNAME_TOKENFORMAT = "tokenFormat";
  private static final String ATTRNAME_TOKENENCODING = "tokenEncoding";

  
  /**
   * Constructor.
   * 
   * @throws InvalidConfigurationException if {@code tokenService} is null or its configuration is incorrect
   */
  public TestTokenSupplier(SecurityTokenServiceImpl tokenService)
  throws InvalidConfigurationException
  {
    this.tokenService = tokenService;
    if (tokenService == null)
    {
      throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION,
          "Missing configuration.");
    }
    
    // The configuration is captured once here; later lookups such as the SAM settings read from
    // this reference.
    this.serviceConfig = this.tokenService.getConfiguration();
    if (serviceConfig == null)
    {
      throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION,
          "Missing configuration.");
    }
    
    // Tokens are loaded eagerly, so any configuration or token file error surfaces from the
    // constructor.
    initTokenConfig();
  }

  /**
   * Fully reads and parses the the token configuration file and puts the tokens into {@link #tokenMap}
   * @throws InvalidConfigurationException if the configuration file could not be found
   * or parsing fails
   */
  private void initTokenConfig()
  throws InvalidConfigurationException
  {
	  String method = "initTokenConfig() : ";
	  tokenMap = new HashMap<String, SecurityToken>();
      
      String configFile = serviceConfig.getTestTokenConfigFile();
      
      // either the configuration parameter ConfigFile directly contains the configuration XMl ...
      logger.fine(method + "trying to parse configuration parameter 'ConfigFile' as XML");
      // A null result means the value did not parse as XML, which selects the filename branch
      // below.
      Document tokenConfigDoc = tryParseConfigFileAsXml(configFile);
      if (tokenConfigDoc == null)
      {
    	  // ... or interpret 'ConfigFile' as filename and load from file
    	  logger.fine(method + "'ConfigFile doesn't seem to be XML " +
    	  		"-> interpreting 'ConfigFile' as filename");
    	  tokenConfigDoc = parseConfigFileAsPath(configFile);
      }

      Element confElement = tokenConfigDoc.getDocumentElement();
      
      // getElementsByTagName matches descendants at any depth in document order, so nested
      // TokenReference elements are also loaded.
      NodeList tokenList = confElement.getElementsByTagName(TAGNAME_TOKEN);
      
      for (int i=0; i<tokenList.getLength(); i++)
      {
        Node tokenNode = tokenList.item(i);
        // Only element nodes carry the attributes and text that insertToken reads.
        if (tokenNode instanceof Element)
        {
          Element tokenElement = (Element)tokenNode;
          insertToken(tokenElement);
        }
      }
  }

  private Document parseConfigFileAsPath(String configFile)
  throws InvalidConfigurationException
  {
	  String method = "parseConfigFileAsPath() : ";
	  try
      {
        // The test token path is prepended as-is with no separator inserted, so the configured
        // path has to end with its own separator.
        Document tokenConfigDoc = 
          W3cDomHelpers.parseFile(serviceConfig.getTestTokenPath() + configFile);

        return tokenConfigDoc;
      }
      catch (SAXException e)
      {
        logger.log(Level.WARNING,
            method + "SAXException while parsing configuration file " + configFile);

        throw new InvalidConfigurationException(ErrorCode.INVALID_TESTMODECONFIG, e);
      }
      catch (IOException e)
      {
        logger.log(Level.WARNING,
            method + "IOException while parsing configuration file " + configFile);

        throw new InvalidConfigurationException(ErrorCode.INVALID_TESTMODECONFIG, e);
      }
      catch (ParserConfigurationException e)
      {
        logger.log(Level.WARNING,
            method + "ParserConfigurationException while parsing configuration file " + configFile);

        throw new InvalidConfigurationException(ErrorCode.INVALID_TESTMODECONFIG, e);
      }
  }

  /**
   * Tries to parse the given configuration value directly as XML.
   * @return the parsed document, or null if the value is not XML
   */
  private Document tryParseConfigFileAsXml(String configFile)
  {
	  String method = "tryParseConfigFileAsXml() : ";
	  
	  Document tokenConfigDoc = null;
	  try
	  {
		  // Any of the three parser exceptions below leaves the document null and is logged only
		  // at FINE level, because a failure here is the expected case when the value is a
		  // filename.
		  tokenConfigDoc = W3cDomHelpers.parseString(configFile);
	  }
	  catch (ParserConfigurationException e)
	  {
		  logger.log(Level.FINE, method + "error while trying to parse '" +
				  "ConfigFile' as XML: " + e.getClass().getCanonicalName() +
				  " : " + e.getMessage());
	  }
	  catch (SAXException e)
	  {
		  logger.log(Level.FINE, method + "error while trying to parse '" +
				  "ConfigFile' as XML: " + e.getClass().getCanonicalName() +
				  " : " + e.getMessage());
	  }
	  catch (IOException e)
	  {
		  logger.log(Level.FINE, method + "error while trying to parse '" +
				  "ConfigFile' as XML: " + e.getClass().getCanonicalName() +
				  " : " + e.getMessage());
	  }
      
	  return tokenConfigDoc;
  }

  /**
   * Inserts a single token specified by the given {@code tokenElement} into {@link #tokenMap}
   * 
   * @param tokenElement element holding the information of the token to be inserted
   * @throws InvalidConfigurationException if the token filepointed to be {@code tokenElement} 
   * can't be read
   */
  private void insertToken(Element tokenElement)
  throws InvalidConfigurationException
  {
    // DOM getAttribute returns an empty string for a missing attribute, so an absent serviceId or
    // profile later becomes "*" in buildKey.
    String userId = tokenElement.getAttribute(ATTRNAME_USERID);
    String serviceId = tokenElement.getAttribute(ATTRNAME_SERVICEID);
    String profile = tokenElement.getAttribute(ATTRNAME_PROFILE);
    // The whole text content is used as the filename, so any surrounding whitespace in the element
    // becomes part of the path.
    String tokenFilename = tokenElement.getTextContent();
    
    // The user id format is checked before the token file is read, so a malformed id fails
    // construction without touching the file system.
    registerKnownIds(userId, serviceId, profile);
    
    String tokenPath = serviceConfig.getTestTokenPath() + tokenFilename;
    // Format and encoding stay null unless the attribute is present, which lets the deserializer
    // apply its own defaults.
    String format = null;
    if (tokenElement.hasAttribute(ATTRNAME_TOKENFORMAT))
    {
    	format = tokenElement.getAttribute(ATTRNAME_TOKENFORMAT);
    }
    String encoding = null;
    if (tokenElement.hasAttribute(ATTRNAME_TOKENENCODING))
    {
    	encoding = tokenElement.getAttribute(ATTRNAME_TOKENENCODING);
    }
    
    String tokenText;
    try
    {
      tokenText = (String) InputStreamProcessingTemplate.process(tokenPath, new InputStreamProcessor()
      {
        @Override
        public Object process(InputStream is)
        throws IOException
        {
          // the whole file, decoded as UTF-8 (the default of XML)
          byte[] tokenBytes = is.readAllBytes();
          // An empty file becomes the empty string rather than a failure. The
          // deserializer then decides whether an empty token is acceptable.
          if (tokenBytes.length > 0)
          {
            return new String(tokenBytes, "UTF-8");
          }
          
          return "";
        }
      });
    }
    catch (IOException e)
    {
        throw new InvalidConfigurationException(ErrorCode.INVALID_TESTTOKENFILE, e);
    }
        
    String key = buildKey(serviceId, userId, profile);

    // configured token files are deserialized without validation
    SecurityToken token;
	try {
		// The token is checked only for parseable format and encoding here; each deserialization
		// failure is rethrown as a configuration error with INVALID_TESTTOKENFILE.
		token = tokenService.deserializeTokenNoValidation(tokenText, format, encoding);
	}
    catch (InvalidTokenFormatException e) {
		throw new InvalidConfigurationException(ErrorCode.INVALID_TESTTOKENFILE, 
				"invalid token format: "  + format);
	}
    catch (InvalidTokenEncodingException e) {
		throw new InvalidConfigurationException(ErrorCode.INVALID_TESTTOKENFILE, 
				"invalid token encoding: "  + encoding);
	}
    catch (InvalidTokenException e) {
		throw new InvalidConfigurationException(ErrorCode.INVALID_TESTTOKENFILE, 
				e.getMessage());
	}
    
    // put overwrites, so duplicate service, user and profile combinations keep the last one in
    // document order.
    tokenMap.put(key, token);
  }

  private void registerKnownIds(String userId, String serviceId, String profileId)
  throws InvalidConfigurationException
  {
    // String.split drops trailing empty parts, so "user1@" yields one part and is rejected,
    // "a@b@c" yields three and is rejected, while "@domainA" yields two and is accepted with an
    // empty local part.
    String[] splittedUserId = userId.split("@");
    if (splittedUserId.length != 2)
    {
        throw new InvalidConfigurationException(ErrorCode.INVALID_TESTMODECONFIG, "invalid user id specified: " + userId +
            ". A user id must have a local part and a domain, " +
            "separated by @.");
    }
    
    // The ids are recorded per set rather than as combinations, so a service and a user that are
    // each known may still have no token together.
    knownProfileIds.add(profileId);
    knownServiceIds.add(serviceId);
    knownUserIds.add(splittedUserId[0]);
    knownUserDomains.add(splittedUserId[1]);
  }

  /**
   * Builds the map key
   */
  private String buildKey(String serviceId, String userId, String profile)
  {
    StringBuilder keyBuilder = new StringBuilder();
    
    // Null or empty parts map to "*", so callers that pass a null profile only match tokens
    // configured without a profile attribute.
    if (profile == null || profile.length() == 0)
    {
      profile = "*";
    }
    
    if (serviceId == null || serviceId.length() == 0)
    {
      serviceId = "*";
    }
    
    if (userId == null || userId.length() == 0)
    {
      userId = "*";
    }
    
    // Tabs are stripped from each part so that the tab separator cannot appear inside a part and
    // make two different triples produce the same key.
    keyBuilder.append(serviceId.replace("\t", ""));
    
    keyBuilder.append("\t");
    keyBuilder.append(userId.replace("\t", ""));
    
    keyBuilder.append("\t");
    keyBuilder.append(profile.replace("\t", ""));
    
    String key = keyBuilder.toString();
    return key;
  }

  @Override
  public SecurityToken[] getTokens(String[] services)
  throws STSException
  {
    ArrayList<SecurityToken> tokenList = new ArrayList<SecurityToken>();
    
    // The user comes from the callback's username and realm, which are validated separately and
    // then joined with @ to match the configured key.
    AuthCallback authcallback = tokenService.getAuthCallback();
    String username = authcallback.getUsername();
    String realm = authcallback.getRealm();
    
    // The four-argument check skips a null username or realm instead of rejecting it.
    validateIds(services, username, realm, null);
    
    String userId = username + "@" + realm;
    
    for (String serviceId : services)
    {
      // The profile is passed as null, so only tokens configured without a profile are found here.
      String key = buildKey(serviceId, userId, null);
      if (! tokenMap.containsKey(key))
      {
        throw new MissingTokenException(ErrorCode.MISSING_TESTTOKEN);
      }
      
      tokenList.add(tokenMap.get(key)); 
    }
    
    SecurityToken[] tokens =
      tokenList.toArray(new SecurityToken[tokenList.size()]);
    return tokens;
  }

  @Override
  public SecurityToken[] getTokensForSession(String[] services, String ssid)
  throws STSException
  {
    ArrayList<SecurityToken> tokenList = new ArrayList<SecurityToken>();
    
    // Only service ids are checked up front; the session's user is resolved inside the loop, so
    // each requested service triggers its own lookup, and an empty service array returns an empty
    // result without resolving the session at all.
    validateIds(services, null, null, null);

    for (String serviceId : services)
    {
      String userId = getUserIdForSession(ssid);
      String key = buildKey(serviceId, userId, null);
      if (! tokenMap.containsKey(key))
      {
        throw new MissingTokenException(ErrorCode.MISSING_TESTTOKEN);
      }
      
      tokenList.add(tokenMap.get(key));
    }
    
    SecurityToken[] tokens =
      tokenList.toArray(new SecurityToken[tokenList.size()]);
    return tokens;
  }
  
  @Override
  public SecurityToken[] getTokensForUserId(String[] services, String uid,
      IDType idx, String[] authn)
  throws STSException
  {
    ArrayList<SecurityToken> tokenList = new ArrayList<SecurityToken>();
    
    // The three-argument overload rejects a null uid or one without exactly two @-separated parts
    // before the known-id checks run.
    validateIds(services, uid, null);
    
    for (String serviceId : services)
    {
      // The IDType and authn arguments play no part in the lookup; only the service and uid build
      // the key.
      String key = buildKey(serviceId, uid, null);
      
      if (! tokenMap.containsKey(key))
      {
         throw new MissingTokenException(ErrorCode.MISSING_TESTTOKEN);
      }
      
      tokenList.add(tokenMap.get(key));
    }
    
    SecurityToken[] tokens =
      tokenList.toArray(new SecurityToken[tokenList.size()]);
    return tokens;
  }

  @Override
  public SecurityToken[] getTokensForUserIdAndProfile(String[] services,
      String uid, IDType idx, String[] authn, String profile)
  throws STSException
  {
    ArrayList<SecurityToken> tokenList = new ArrayList<SecurityToken>();
    
    // A null profile skips the profile check, and buildKey then turns it into "*", so this method
    // can also return tokens configured without a profile.
    validateIds(services, uid, profile);
    
    for (String serviceId : services)
    {
      String key = buildKey(serviceId, uid, profile);
      
      if (! tokenMap.containsKey(key))
      {
         throw new MissingTokenException(ErrorCode.MISSING_TESTTOKEN);
      }
      
      tokenList.add(tokenMap.get(key));
    }
    
    SecurityToken[] tokens =
      tokenList.toArray(new SecurityToken[tokenList.size()]);
    return tokens;
  }

  /**
   * Tokens are loaded once at construction and never refreshed, so there is no cached token to
   * drop.
   */
  @Override
  public void invalidateStsToken()
  {
    // ignore - nothing to do
  }
  
  private String getUserIdForSession(String ssid)
  throws InvalidSessionFailure, InvalidConfigurationException, STSException
  {
    String userid;
    
    // In simulated mode the session id must be a key of the configured ssid-to-user map, otherwise
    // InvalidSessionFailure is thrown.
    if (serviceConfig.isSimulateSAM())
    {
      Map<String, String> ssidMap = serviceConfig.getSSIDUserNameMappings();
      if (! ssidMap.containsKey(ssid))
      {
        throw new InvalidSessionFailure();
      }
      
      userid = ssidMap.get(ssid);
    }
    else
    {
      // Otherwise the SAM session service is asked for the session's details using the configured
      // endpoint, application id and secret.
      SamSessionClient samSessionClient = new SamSessionClient(
          getSamEndpointUrl(),
          serviceConfig.getSAMAppId(),
          serviceConfig.getSAMAppSecret());
      
      SamSessionClient.SessionInformationResponse sessionInfo = samSessionClient.sessionInformation(ssid);
      
      // The user id is rebuilt in the same local@domain form used by the configured userId
      // attributes, so the result can match a tokenMap key.
      userid = sessionInfo.getAlia() + '@'  + sessionInfo.getDomt();
    }
    
    return userid;
  }
  
  private URL getSamEndpointUrl()
  throws InvalidConfigurationException
  {
    String method = "getSamUrl() : ";
    

    String urlString = serviceConfig.getSAMEndpointAddress();
    
    // A null, empty or whitespace-only address is reported as missing before any URL parsing is
    // attempted.
    if (urlString == null || urlString.trim().length() == 0)
    {
        String message = "sam endpoint address is missing";
        logger.warning(method + message);
        throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
    }
    
    try
    {
      // A malformed address is logged with its cause and rethrown as a configuration error
      // carrying only the message.
      URL url = new URL(urlString);
      return url;
    }
    catch (MalformedURLException e)
    {
        String message = "sam endpoint address is invalid: " + urlString;
        logger.log(Level.WARNING, method + message, e);
        throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, message);
    }
  }

  private void validateIds(String[] services, String user, String profile)
  throws STSException
  {
    String method = "validateIds() : ";
    
    if (user == null)
    {
        logger.warning(method + "invalid user id: " + user);
        throw new InvalidUserIDFailure();
    }
    
    // The same split rule as registerKnownIds applies, so "user1@domainA" passes as local part
    // "user1" and domain "domainA".
    String[] splittedUserId = user.split("@");
    if (splittedUserId.length != 2)
    {
      logger.warning(method + "invalid user id specified: " + user +
          ". A user id must have a local part and a domain, " +
          "separated by @.");
      throw new InvalidUserIDFailure();
    }
    
    validateIds(services, splittedUserId[0], splittedUserId[1], profile);
  }

  private void validateIds(String[] serviceIds, String userId,
      String domain, String profileId)
  throws STSException
  {
    String method = "validateIds() : ";
    
    // Checks run in a fixed order, services first, then user, domain and profile, so the first
    // unknown value decides which exception is thrown; null arguments are skipped.
    if (serviceIds != null)
    {
      for (String serviceId : serviceIds)
      {
        if (! knownServiceIds.contains(serviceId))
        {
          String msg = "unknown service id: " + serviceId;
          logger.warning(method + msg);
          throw new WrongServiceIdException();
        }
      }
    }
    
    // Passing these checks does not guarantee a token exists, because the sets are filled
    // independently; the callers' containsKey checks catch the remaining gaps with
    // MissingTokenException.
    if (userId != null && ! knownUserIds.contains(userId))
    {
      String msg = "unknown user id: " + userId;
      logger.warning(method + msg);
      throw new InvalidUserIDFailure();
    }
    
    if (domain != null && ! knownUserDomains.contains(domain))
    {
      String msg = "unknown user domain: " + domain;
      logger.warning(method + msg);
      throw new UnknownUserDomainException();
    }
    
    if (profileId != null && ! knownProfileIds.contains(profileId))
    {
      String msg = "unknown profile: " + profileId;
      logger.warning(method + msg);
      throw new InvalidProfileFailure();
    }
  }

}
