/*
 * Turns caller-supplied format and encoding strings into enums, builds SAML 2.0 token objects from
 * text or a DOM element, and rejects any token whose own validate() returns false. A request for a
 * list of services first looks in a TokenCache. It then asks a TokenSupplier, chosen once from the
 * test-mode flag, for the tokens that are missing or expire too soon. It puts each returned token
 * at the array slot of its audience. getCachedToken, getTokensFromSupplier and putTokenInCache
 * pick the same key: user and profile first, then user, then session, then service only. The
 * cache, supplier, callback and lazily loaded CA keystore belong to the instance, and the token
 * request and invalidation methods synchronize on it.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.AuthCallback;
import com.meldalio.idm.sts.library.Constants;
import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.IDType;
import com.meldalio.idm.sts.library.InvalidConfigurationException;
import com.meldalio.idm.sts.library.InvalidTokenEncodingException;
import com.meldalio.idm.sts.library.InvalidTokenException;
import com.meldalio.idm.sts.library.InvalidTokenFormatException;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.STSRuntimeException;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenService;
import com.meldalio.idm.sts.library.SecurityTokenServiceConfiguration;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Implementation of the security token service interface.
 */
class SecurityTokenServiceImpl implements SecurityTokenService {

    /**
     * Maps a format identifier string to a token type and that type's default encoding; SAML2TOKEN
     * is the only constant and is also DEFAULT.
     */
    public enum TokenType {
        SAML2TOKEN(Constants.TOKEN_FORMAT_SAML20, TokenEncoding.TEXT_XML);

        public static final TokenType DEFAULT = SAML2TOKEN;

        private final String identifier;
        private final TokenEncoding defaultTokenEncoding;

        TokenType(String identifier, TokenEncoding defaultEncodingType) {
            this.identifier = identifier;
            this.defaultTokenEncoding = defaultEncodingType;
        }

        /**
         * Linear search over values(); an unknown identifier, and also null because equals(null)
         * is false, gives null, which callers turn into InvalidTokenFormatException.
         */
        public static TokenType getByIdentifier(String identifier) {
            TokenType enumValue = null;

            for (TokenType current : values()) {
                if (current.getIdentifier().equals(identifier)) {
                    enumValue = current;
                    break;
                }
            }

            return enumValue;
        }

        /**
         * Only a null identifier falls back to DEFAULT; a non-null string that matches no constant
         * still yields null.
         */
        public static TokenType getByIdentifierDefaultIfNull(String identifier) {
            TokenType enumValue = null;

            if (identifier == null) {
                enumValue = DEFAULT;
            } else {
                enumValue = getByIdentifier(identifier);
            }

            return enumValue;
        }

        public String getIdentifier() {
            return identifier;
        }

        public TokenEncoding getDefaultTokenEncoding() {
            return defaultTokenEncoding;
        }
    }

    public enum TokenEncoding {
        TEXT_XML(Constants.TOKEN_ENCODING_XML),
        TEXT_BASE64(Constants.TOKEN_ENCODING_BASE64);

        private final String name;

        TokenEncoding(String name) {
            this.name = name;
        }

        /**
         * Returns null for a name that matches no constant, including null, so callers must check
         * the result.
         */
        public static TokenEncoding getByName(String name) {
            TokenEncoding enumValue = null;

            for (TokenEncoding current : values()) {
                if (current.getName().equals(name)) {
                    enumValue = current;
                    break;
                }
            }

            return enumValue;
        }

        /**
         * A null name takes the given type's default, e.g. null with SAML2TOKEN gives TEXT_XML;
         * useDefaultTokenType is dereferenced only in that null case.
         */
        public static TokenEncoding getByNameDefaultIfNull(String identifier, TokenType useDefaultTokenType) {
            TokenEncoding enumValue = null;

            if (identifier == null) {
                enumValue = useDefaultTokenType.getDefaultTokenEncoding();
            } else {
                enumValue = getByName(identifier);
            }

            return enumValue;
        }

        public String getName() {
            return name;
        }
    }

    private static Logger logger = Logger.getLogger(SecurityTokenServiceImpl.class.getCanonicalName());

    private final SecurityTokenServiceConfiguration configuration;
    private AuthCallback authCallback;
    private TokenSupplier tokenSupplier;
    private TokenCache tokenCache;
    /**
     * Null until the first getTrustedCacerts call loads it.
     */
    private KeyStore trustedCacerts;

    /**
     * The cache limits and the supplier choice are fixed here from the configuration; both
     * suppliers receive this instance.
     */
    public SecurityTokenServiceImpl(SecurityTokenServiceConfiguration configuration, AuthCallback callback) throws InvalidConfigurationException {
        this.configuration = configuration;
        this.authCallback = callback;
        tokenCache = new TokenCache(configuration.getMaxCachedTokens(), configuration.getKeepCachedTokens());
        if (configuration.isTestMode()) {
            tokenSupplier = new TestTokenSupplier(this);
        } else {
            tokenSupplier = new StsClientTokenSupplier(this);
        }
        // enable proxy settings for STS endpoint
        String proxyHost = configuration.getProxyHost();
        if (proxyHost != null) {
            String proxyPort = configuration.getProxyPort();
            // These are JVM-wide system properties, so every connection in the process that relies
            // on the default proxy properties is affected, not only STS calls; the port is applied
            // only when a host is configured.
            System.setProperty("http.proxyPort", proxyPort);
            System.setProperty("http.proxyHost", proxyHost);
        }
    }

    /**
     * Set the given token cache instance as the active token cache.
     * Should only be used for testing purposes.
     *
     * @param cache a token cache instance, never<code>null</code>
     */
    void setTokenCache(TokenCache cache) {
        // Replaces the whole cache, so tokens held by the previous instance are no longer looked
        // up.
        this.tokenCache = cache;
    }

    /**
     * Set the given token supplier instance as the active token supplier.
     * Should only be used for testing purposes.
     *
     * @param supplier a token supplier instance, never<code>null</code>
     */
    void setTokenSupplier(TokenSupplier supplier) {
        this.tokenSupplier = supplier;
    }

    @Override
    public SecurityToken deserializeToken(String tokenText, String tokenType) throws InvalidTokenException, InvalidTokenFormatException {
        final String method = "deserializeToken() : ";
        logger.fine(method + "Start");
        // A null type selects SAML 2.0, and this overload always uses that type's default
        // encoding, so the text must be in XML form.
        TokenType tokenTypeEnum = TokenType.getByIdentifierDefaultIfNull(tokenType);
        if (tokenTypeEnum == null) {
            logger.warning(method + "invalid token format specified: " + tokenType);
            throw new InvalidTokenFormatException();
        }
        SecurityToken token = deserializeTokenInternal(tokenText, tokenTypeEnum, tokenTypeEnum.getDefaultTokenEncoding());
        // Parse errors already surface as InvalidTokenException from the token constructor; this
        // check adds the token's own validation on top.
        if (token.validate() == false) {
            logger.warning(method + "Token validation failed");
            throw new InvalidTokenException(ErrorCode.VALIDATION_FAILED);
        }
        logger.fine(method + "End");
        return token;
    }

    @Override
    public SecurityToken deserializeToken(String tokenText, String tokenType, String tokenEncoding) throws InvalidTokenException, InvalidTokenEncodingException, InvalidTokenFormatException {
        final String method = "deserializeToken() : ";
        // Type and encoding resolution and parsing are delegated; only the validate() step is
        // added here.
        SecurityToken token = deserializeTokenNoValidation(tokenText, tokenType, tokenEncoding);
        if (token.validate() == false) {
            logger.warning(method + "Token validation failed");
            throw new InvalidTokenException(ErrorCode.VALIDATION_FAILED);
        }
        return token;
    }

    /**
     * Returns the parsed token without calling validate(), which both public text overloads then
     * apply or skip.
     */
    protected SecurityToken deserializeTokenNoValidation(String tokenText, String tokenType, String tokenEncoding) throws InvalidTokenException, InvalidTokenEncodingException, InvalidTokenFormatException {
        final String method = "deserializeToken() : ";
        TokenType tokenTypeEnum = TokenType.getByIdentifierDefaultIfNull(tokenType);
        if (tokenTypeEnum == null) {
            logger.warning(method + "invalid token format specified: " + tokenType);
            throw new InvalidTokenFormatException();
        }
        // The type must be resolved first because a null encoding takes its default from the type.
        TokenEncoding tokenEncodingEnum = TokenEncoding.getByNameDefaultIfNull(tokenEncoding, tokenTypeEnum);
        if (tokenEncodingEnum == null) {
            logger.warning(method + "invalid token encoding specified: " + tokenEncoding);
            throw new InvalidTokenEncodingException(tokenEncoding);
        }
        SecurityToken token = deserializeTokenInternal(tokenText, tokenTypeEnum, tokenEncodingEnum);
        return token;
    }

    private SecurityToken deserializeTokenInternal(String tokenText, TokenType format, TokenEncoding tokenEncoding) throws InvalidTokenException {
        final String method = "deserializeTokenInternal() : ";
        SecurityToken token = null;
        // Each TokenType constant needs a case here; a constant without one reaches the default
        // branch and raises STSRuntimeException instead of a checked exception.
        switch (format) {
            case SAML2TOKEN:
                token = new SecurityTokenSaml2Impl(this, tokenText, tokenEncoding);
                break;
            default:
                String msg = "unknown token format enum value: " + format;
                logger.warning(method + msg);
                throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }
        return token;
    }

    @Override
    public SecurityToken deserializeToken(Element tokenElement, String tokenType) throws InvalidTokenException, InvalidTokenFormatException {
        final String method = "deserializeToken() : ";
        TokenType tokenTypeEnum = TokenType.getByIdentifierDefaultIfNull(tokenType);
        if (tokenTypeEnum == null) {
            logger.warning(method + "invalid token format specified: " + tokenType);
            throw new InvalidTokenFormatException();
        }
        // No encoding is involved because the element is passed to the SAML token object as it is.
        SecurityToken token = deserializeTokenInternal(tokenElement, tokenTypeEnum);
        if (token.validate() == false) {
            logger.warning(method + "Token validation failed");
            throw new InvalidTokenException(ErrorCode.VALIDATION_FAILED);
        }
        return token;
    }

    private SecurityToken deserializeTokenInternal(Element tokenElement, TokenType format) throws InvalidTokenException {
        final String method = "deserializeTokenInternal() : ";
        SecurityToken token = null;
        switch (format) {
            case SAML2TOKEN:
                token = new SecurityTokenSaml2Impl(this, tokenElement);
                break;
            default:
                String msg = "unknown token format enum value: " + format;
                logger.warning(method + msg);
                throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }
        return token;
    }

    @Override
    public synchronized SecurityToken[] getTokens(String[] services, long minValidity) throws STSException {
        // All identity arguments null makes the cache and supplier use the plain per-service key.
        return getTokens(services, null, null, null, null, null, minValidity);
    }

    @Override
    public synchronized SecurityToken[] getTokensForSession(String[] services, String ssid, long minValidity) throws STSException {
        return getTokens(services, null, null, null, ssid, null, minValidity);
    }

    @Override
    public synchronized SecurityToken[] getTokensForUserID(String[] services, String uid, IDType idx, String[] authn, long minValidity) throws STSException {
        return getTokens(services, uid, idx, null, null, authn, minValidity);
    }

    @Override
    public synchronized SecurityToken[] getTokensForUserIDAndProfile(String[] services, String uid, IDType idx, String[] authn, String profile, long minValidity)
            throws STSException {
        return getTokens(services, uid, idx, profile, null, authn, minValidity);
    }

    /**
     * The result array lines up with services, and posMap maps each service id to its index. A
     * service id listed twice keeps only its last index in posMap, so a fetched token fills only
     * that slot. For services a, b, c with b cached and valid, tokens[1] is set, a and c are
     * fetched, and returned tokens with audiences c and a go to slots 2 and 0 whatever their
     * order. Slots for which the supplier returns no token stay null.
     */
    private SecurityToken[] getTokens(String[] services, String uid, IDType idx, String profile, String ssid, String[] authn, long minValidity) throws STSException {
        SecurityToken tokens[] = new SecurityToken[services.length];
        ArrayList<String> tokensToFetch = new ArrayList<>();
        Map<String, Integer> posMap = new HashMap<>();
        for (int i = 0; i < services.length; i++) {
            String serviceId = services[i];
            posMap.put(serviceId, i);
            SecurityToken token = getCachedToken(serviceId, uid, idx, profile, ssid);
            // A cached token counts only if it still meets minValidity; otherwise its service is
            // refetched and the new token overwrites the cache entry.
            if (token == null || hasMinValidity(token, minValidity) == false) {
                // token not returned from cache or not sufficiently valid
                // -> need to get a new one from the token supplier
                tokensToFetch.add(serviceId);
            } else {
                tokens[i] = token;
            }
        }
        if (tokensToFetch.size() > 0) {
            String tokensToFetchArray[] = tokensToFetch.toArray(new String[tokensToFetch.size()]);
            SecurityToken newTokens[] = getTokensFromSupplier(tokensToFetchArray, uid, idx, authn, profile, ssid);
            for (SecurityToken newToken : newTokens) {
                // Only in test mode must freshly supplied tokens also meet minValidity; otherwise
                // they are accepted as returned.
                if ((configuration.isTestMode() == true) && (hasMinValidity(newToken, minValidity) == false)) {
                    throw new InvalidTokenException(ErrorCode.VALIDATION_FAILED, ErrorCode.VALIDATION_FAILED.getMessage());
                }
                String audience = newToken.getAudience();
                Integer pos = posMap.get(audience);
                if (pos == null) {
                    // Tokens placed earlier in this loop are already cached when an unexpected
                    // audience aborts the call.
                    throw new InvalidTokenException(ErrorCode.UNEXPECTED_AUDIENCE, audience);
                }
                tokens[pos] = newToken;
                // The cache key is the token's audience, which matched a requested service id just
                // above.
                putTokenInCache(newToken, audience, uid, idx, profile, ssid);
            }
        }
        return tokens;
    }

    /**
     * The profile is ignored when uid is null, and ssid is ignored whenever uid is set, matching
     * getCachedToken so a put can be found again.
     */
    private void putTokenInCache(SecurityToken token, String serviceId, String uid, IDType idx, String profile, String ssid) {
        if ((uid != null) && (profile != null)) {
            tokenCache.putTokenForUserAndProfile(token, serviceId, uid, idx, profile);
        } else if (uid != null) {
            tokenCache.putTokenForUser(token, serviceId, uid, idx);
        } else if (ssid != null) {
            tokenCache.putTokenForSession(token, serviceId, ssid);
        } else {
            tokenCache.putToken(token, serviceId);
        }
    }

    /**
     * Chooses the supplier call by the same precedence as the cache, so fetched tokens are
     * requested under the key they will be cached under.
     */
    private SecurityToken[] getTokensFromSupplier(String[] services, String uid, IDType idx, String[] authn, String profile, String ssid) throws STSException {
        SecurityToken[] newTokens = null;
        if ((uid != null) && (profile != null)) {
            newTokens = tokenSupplier.getTokensForUserIdAndProfile(services, uid, idx, authn, profile);
        } else if (uid != null) {
            newTokens = tokenSupplier.getTokensForUserId(services, uid, idx, authn);
        } else if (ssid != null) {
            newTokens = tokenSupplier.getTokensForSession(services, ssid);
        } else {
            newTokens = tokenSupplier.getTokens(services);
        }
        return newTokens;
    }

    /**
     * Returns null when the cache has no entry for the chosen key, which sends the service to the
     * supplier.
     */
    private SecurityToken getCachedToken(String serviceId, String uid, IDType idx, String profile, String ssid) {
        SecurityToken result = null;
        if ((uid != null) && (profile != null)) {
            result = tokenCache.getTokenForUserAndProfile(serviceId, uid, idx, profile);
        } else if (uid != null) {
            result = tokenCache.getTokenForUser(serviceId, uid, idx);
        } else if (ssid != null) {
            result = tokenCache.getTokenForSession(serviceId, ssid);
        } else {
            result = tokenCache.getToken(serviceId);
        }
        return result;
    }

    /**
     * The configured time difference widens both bounds by the same amount. For example, with now
     * 100000 ms, difference 10000 and minValidity 60000, maxNotBefore is 110000 and
     * minNotOnOrAfter is 150000. A token valid from 105000 to 140000 then fails because 140000 <
     * 150000. A negative minValidity is treated as 0.
     */
    private boolean hasMinValidity(SecurityToken token, long minValidity) {
        boolean isValid = true;
        long unsignedMinvalidity = minValidity;
        if (unsignedMinvalidity < 0) {
            unsignedMinvalidity = 0;
        }
        long now = System.currentTimeMillis();
        long maxTokenTimeDifference = configuration.getMaxTokenServiceTimeDifference();
        long maxNotBefore = now + maxTokenTimeDifference;
        long minNotOnOrAfter = (now - maxTokenTimeDifference) + unsignedMinvalidity;
        if (token.getNotBefore().getTime() > maxNotBefore) {
            // time of validity starts in the future
            isValid = false;
        } else if (token.getNotOnOrAfter().getTime() < minNotOnOrAfter) {
            // already in the past or does not have the minimum validity required
            isValid = false;
        }
        return isValid;
    }

    @Override
    public synchronized SecurityToken[] getTokens(String[] services) throws STSException {
        // With zero minimum validity a token passes while its notOnOrAfter is no earlier than now
        // minus the allowed time difference.
        return getTokens(services, 0L);
    }

    @Override
    public synchronized void invalidateAllTokens() {
        // Besides emptying the cache, the supplier is told to drop its own STS token.
        tokenCache.clear();
        tokenSupplier.invalidateStsToken();
    }

    @Override
    public synchronized void invalidateTokensForServices(String[] services) {
        for (String service : services) {
            // Clears each listed service separately.
            tokenCache.clearByService(service);
        }
    }

    @Override
    public synchronized void invalidateTokensForSession(String ssid) {
        tokenCache.clearBySession(ssid);
    }

    @Override
    public synchronized void invalidateTokensForUserID(String userId) {
        tokenCache.clearByUser(userId);
    }

    @Override
    public synchronized void setAuthCallback(AuthCallback callback) {
        this.authCallback = callback;
        // Drops every cached token, so none obtained under the previous callback is served
        // afterwards.
        invalidateAllTokens();
    }

    /**
     * Get the trusted certificates containing at least the default Java trusted CA certificates shipped with the JRE.
     *
     * @return a KeyStore instance never <code>null</code>
     * @throws GeneralSecurityException if a problem occurrs during loading
     */
    protected synchronized KeyStore getTrustedCacerts() throws GeneralSecurityException {
        // Loaded once per instance; if loading throws, the field stays null and the next call
        // tries again.
        if (trustedCacerts == null) {
            trustedCacerts = X509CertificateHelpers.loadCacerts();
        }
        return trustedCacerts;
    }

    public synchronized SecurityTokenServiceConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized AuthCallback getAuthCallback() {
        return authCallback;
    }

}
