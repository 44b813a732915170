/*
 * Keeps all tokens in one map, keyed by service id plus the context they were requested in. Every
 * public method is synchronized on the cache, so one instance can be shared by threads. Each get
 * and put builds a CacheKey with the unused context fields left null, so a plain token and a
 * session token for the same service never collide. Every insert goes through put(), which trims
 * the map by access order. The clearBy methods walk all keys and drop each entry whose chosen
 * field matches.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.IDType;
import com.meldalio.idm.sts.library.SecurityToken;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Cache of the tokens handed out by the {@link SecurityTokenServiceImpl}, keyed by service id and
 * by the context the token was requested in (none, session, user, user and profile). Once more
 * than maxCachedTokens tokens are held, the least recently used are dropped until
 * keepCachedTokens remain.
 */
class TokenCache {

    /**
     * Identifies one cached token; the fields that a context does not use are null.
     */
    private static class CacheKey {
        private final String serviceId;
        private final String ssid;
        private final String uid;
        private final IDType idx;
        private final String profile;

        CacheKey(String serviceId, String ssid, String uid, IDType idx, String profile) {
            this.serviceId = serviceId;
            this.ssid = ssid;
            this.uid = uid;
            this.idx = idx;
            this.profile = profile;
        }

        /**
         * Hashes exactly the five fields that equals compares, so equal keys always land in the
         * same bucket.
         */
        @Override
        public int hashCode() {
            return Objects.hash(serviceId, ssid, uid, idx, profile);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CacheKey other = (CacheKey) obj;
            // idx is an enum, so comparing by identity is enough. Null on both sides counts as
            // equal, which is how the unused context fields of two keys match.
            return Objects.equals(serviceId, other.serviceId) && Objects.equals(ssid, other.ssid)
                    && Objects.equals(uid, other.uid) && idx == other.idx
                    && Objects.equals(profile, other.profile);
        }
    }

    private static Logger logger = Logger.getLogger(TokenCache.class.getCanonicalName());

    private final int maxCachedTokens;
    /**
     * This is the size a trim shrinks the map to. With max 7 and keep 3, the eighth put leaves 8
     * entries and the five least recently used are removed.
     */
    private final int keepCachedTokens;
    /**
     * In access order, so the first entry is the least recently used one.
     */
    private final Map<CacheKey, SecurityToken> tokens = new LinkedHashMap<CacheKey, SecurityToken>(16, 0.75f, true);

    public TokenCache(int maxCachedTokens, int keepCachedTokens) {
        this.maxCachedTokens = maxCachedTokens;
        this.keepCachedTokens = keepCachedTokens;
    }

    /**
     * In the access-ordered map a get counts as a use, so reading a token moves it away from the
     * eviction end.
     */
    public synchronized SecurityToken getToken(String serviceId) {
        return tokens.get(new CacheKey(serviceId, null, null, null, null));
    }

    public synchronized SecurityToken getTokenForSession(String serviceId, String ssid) {
        return tokens.get(new CacheKey(serviceId, ssid, null, null, null));
    }

    /**
     * The key includes idx, so the same uid asked for as EMAIL and as MSISDN gives two separate
     * entries.
     */
    public synchronized SecurityToken getTokenForUser(String serviceId, String uid, IDType idx) {
        return tokens.get(new CacheKey(serviceId, null, uid, idx, null));
    }

    public synchronized SecurityToken getTokenForUserAndProfile(String serviceId, String uid, IDType idx, String profile) {
        return tokens.get(new CacheKey(serviceId, null, uid, idx, profile));
    }

    /**
     * Replaces any token already under the same key; that replacement also counts as a use and
     * moves the key to the most recently used end.
     */
    public synchronized void putToken(SecurityToken token, String serviceId) {
        put(new CacheKey(serviceId, null, null, null, null), token);
    }

    public synchronized void putTokenForSession(SecurityToken token, String serviceId, String ssid) {
        put(new CacheKey(serviceId, ssid, null, null, null), token);
    }

    public synchronized void putTokenForUser(SecurityToken token, String serviceId, String uid, IDType idx) {
        put(new CacheKey(serviceId, null, uid, idx, null), token);
    }

    public synchronized void putTokenForUserAndProfile(SecurityToken token, String serviceId, String uid, IDType idx, String profile) {
        put(new CacheKey(serviceId, null, uid, idx, profile), token);
    }

    public synchronized void clear() {
        tokens.clear();
    }

    /**
     * Removes through the iterator so the map can shrink during the walk. A null serviceId throws
     * NullPointerException as soon as one key is checked.
     */
    public synchronized void clearByService(String serviceId) {
        for (Iterator<CacheKey> keys = tokens.keySet().iterator(); keys.hasNext();) {
            if (serviceId.equals(keys.next().serviceId)) {
                keys.remove();
            }
        }
    }

    public synchronized void clearBySession(String ssid) {
        for (Iterator<CacheKey> keys = tokens.keySet().iterator(); keys.hasNext();) {
            if (ssid.equals(keys.next().ssid)) {
                keys.remove();
            }
        }
    }

    /**
     * Matches on uid alone, so it drops both user and user-and-profile tokens, whatever their ID
     * type or service.
     */
    public synchronized void clearByUser(String uid) {
        for (Iterator<CacheKey> keys = tokens.keySet().iterator(); keys.hasNext();) {
            if (uid.equals(keys.next().uid)) {
                keys.remove();
            }
        }
    }

    /**
     * Inserts before checking the size, so the new token counts toward the limit. Being the most
     * recently used entry, it is the last candidate for removal.
     */
    private void put(CacheKey key, SecurityToken token) {
        final String method = "put() : ";
        tokens.put(key, token);
        if (tokens.size() > maxCachedTokens) {
            logger.fine(method + "more than " + maxCachedTokens + " tokens cached, keeping the last used " + keepCachedTokens);
            // Starts at the least recently used key. With max 2 and keep 1, a third put removes
            // the two older entries and leaves only the new token.
            Iterator<CacheKey> keys = tokens.keySet().iterator();
            while (tokens.size() > keepCachedTokens && keys.hasNext()) {
                keys.next();
                keys.remove();
            }
        }
    }

}
