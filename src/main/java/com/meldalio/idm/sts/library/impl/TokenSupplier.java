package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.IDType;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.SecurityToken;

/**
 * Source of new tokens for the {@link SecurityTokenServiceImpl}: the STS client, or the test
 * token supplier in test mode. Every method returns one token per service id.
 */
interface TokenSupplier {

    public SecurityToken[] getTokens(String[] services) throws STSException;

    public SecurityToken[] getTokensForSession(String[] services, String ssid) throws STSException;

    public SecurityToken[] getTokensForUserId(String[] services, String uid, IDType idx, String[] authn)
            throws STSException;

    /**
     * The only form that takes a profile. It matches the user-and-profile key of TokenCache.
     */
    public SecurityToken[] getTokensForUserIdAndProfile(String[] services, String uid, IDType idx,
            String[] authn, String profile) throws STSException;

    /**
     * Discards the supplier's own login token, so that the next request logs in again.
     */
    public void invalidateStsToken();

}
