package com.meldalio.idm.sts.library.impl;

/**
 * Internal constants for use within the library.
 *
 */
class ImplConstants {
    /**
     * SAML namespace is 'urn:oasis:names:tc:SAML:2.0:assertion'
     */
    public static final String NAMESPACE_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    /**
     * IDM SOAP namespace is 'http://sts.idm.meldalio.com/schema/'
     */
    public static final String NAMESPACE_IDM_SOAP = "http://sts.idm.meldalio.com/schema/";
    /**
     * IDM SAML2 Token extension namespace is
     * 'http://token.idm.meldalio.com/saml/assertion/extension'
     */
    public static final String NAMESPACE_IDM_SAML2_EXTENSION_TOKEN = "http://token.idm.meldalio.com/saml/assertion/extension";
    /**
     * WS Security namespace is 'http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'
     */
    public static final String NAMESPACE_WS_SECURITY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
}
