package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.AuthCallback;
import com.meldalio.idm.sts.library.AuthCallback2;
import com.meldalio.idm.sts.library.AuthenticationFailure;
import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.IDType;
import com.meldalio.idm.sts.library.InvalidConfigurationException;
import com.meldalio.idm.sts.library.InvalidProfileFailure;
import com.meldalio.idm.sts.library.InvalidSessionFailure;
import com.meldalio.idm.sts.library.InvalidUserIDFailure;
import com.meldalio.idm.sts.library.PermissionDeniedException;
import com.meldalio.idm.sts.library.PreAuthorizationFailedException;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.STSRuntimeException;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenServiceConfiguration;
import com.meldalio.idm.sts.library.UnknownUserDomainException;
import com.meldalio.idm.sts.library.WrongServiceIdException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client implementation for connecting to the sts server using SOAP messages.
 */
class StsClientTokenSupplier implements TokenSupplier {

    private static final QName ELEMENTNAME_FAULT_RESPONSE = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "FaultResponse");

    private static final QName ELEMENTNAME_FAULTRESPONSE_CODE = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "code");

    private static final QName ELEMENTNAME_FAULTRESPONSE_MSG = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "msg");

    private static final QName ELEMENTNAME_FAULTRESPONSE_LOCKEDUNTIL = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "lockedUntil");

    private static final QName ELEMENTNAME_LOGIN = new QName(ImplConstants.NAMESPACE_IDM_SOAP, "login");

    private static final QName ELEMENTNAME_GET_TOKENS = new QName(ImplConstants.NAMESPACE_IDM_SOAP, "getTokens");

    private static final QName ELEMENTNAME_GET_TOKENS_FOR_SESSION = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "getTokensForSession");

    private static final QName ELEMENTNAME_GET_TOKENS_FOR_USERID = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "getTokensForUserId");

    private static final QName ELEMENTNAME_GET_TOKENS_FOR_USERID_AND_PROFILE = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "getTokensForUserIdAndProfile");

    private static final QName ELEMENTNAME_SERVICEID = new QName(ImplConstants.NAMESPACE_IDM_SOAP, "serviceId",
            "sch");

    private static final QName ELEMENTNAME_TOKENFORMAT = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "tokenFormat");

    private static final QName ELEMENTNAME_TOKENENCODING = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "tokenEncoding");

    private static final QName ELEMENTNAME_TOKENDATA = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "tokenData");

    private static final QName ELEMENTNAME_LOGIN_RESPONSE = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "loginResponse");

    private static final QName ELEMENTNAME_GET_TOKENS_RESPONSE = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "getTokensResponse");

    private static final QName ELEMENTNAME_GET_TOKENS_FOR_SESSION_RESPONSE = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "getTokensForSessionResponse");

    private static final QName ELEMENTNAME_GET_TOKENS_FOR_USERID_RESPONSE = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "getTokensForUserIdResponse");

    private static final QName ELEMENTNAME_GET_TOKENS_FOR_USERID_AND_PROFILE_RESPONSE = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "getTokensForUserIdAndProfileResponse");

    private static final QName ELEMENTNAME_SECURITYTOKEN = new QName(ImplConstants.NAMESPACE_IDM_SOAP,
            "securityToken");

    private static final QName ELEMENTNAME_SSID = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "ssid");

    private static final QName ELEMENTNAME_UID = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "uid");

    private static final QName ELEMENTNAME_IDX = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "idx");

    private static final QName ELEMENTNAME_AUTHN = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "authn");

    private static final QName ELEMENTNAME_PROFILEID = new QName(
            ImplConstants.NAMESPACE_IDM_SOAP, "profileId");

    private static final String STS_ERRORCODE_PERMISSION_DENIED = "F001";

    private static final String STS_ERRORCODE_PREAUTH_FAILED = "F002";

    private static final String STS_ERRORCODE_INTERNAL_ERROR = "F003";

    private static final String STS_ERRORCODE_WRONG_SERVICEID = "F004";

    private static final String STS_ERRORCODE_INVALID_SAM_SESSION = "F005";

    private static final String STS_ERRORCODE_INSUFFICIENT_AUTHENTICATION_SAM_SESSION = "F006";

    private static final String STS_ERRORCODE_UNKNOWN_USER_DOMAIN = "F007";

    private static final String STS_ERRORCODE_UNKNOWN_USER_ID = "F008";

    private static final String STS_ERRORCODE_UNKNOWN_PROFILE_ID = "F009";

    public static final String WSSE_FAILED_AUTHENTICATION = "FailedAuthentication";

    public static final String WSSE_UNSUPPORTED_SECURITY_TOKEN = "UnsupportedSecurityToken";

    public static final String WSSE_UNSUPPORTED_ALGORITHM = "UnsupportedAlgorithm";

    public static final String WSSE_INVALID_SECURITY = "InvalidSecurity";

    public static final String WSSE_INVALID_SECURITY_TOKEN = "InvalidSecurityToken";

    public static final String WSSE_FAILED_CHECK = "FailedCheck";

    public static final String WSSE_MESSAGE_EXPIRED = "MessageExpired";

    public static final String STS_ERRORCODE_INVALID_DOMAIN = "B018";

    private static Logger logger = Logger.getLogger(StsClientTokenSupplier.class
            .getCanonicalName());

    private SecurityTokenServiceImpl serviceImpl;

    private SecurityToken stsToken = null;

    private SecurityTokenServiceConfiguration serviceConfig;

    /**
     * Carries the fault values passed to AuthCallback2.loginFailed. Any of the three fields may be
     * null.
     */
    static class StsFaultData {
        String code = null;

        String message = null;

        Calendar lockedUntil = null;
    }

    public StsClientTokenSupplier(
            SecurityTokenServiceImpl securityTokenServiceImpl)
            throws InvalidConfigurationException {
        String method = "StsClientTokenSupplier() : ";
        logger.fine(method + "Start");
        serviceImpl = securityTokenServiceImpl;
        // serviceImpl is assigned before the null check, but the constructor throws on null, so no
        // instance is ever created with a null service or configuration.
        if (securityTokenServiceImpl == null) {
            logger.warning(method + "securityTokenServiceImpl is null");
            throw new InvalidConfigurationException(
                    ErrorCode.INVALID_CONFIGURATION, "Missing configuration.");
        }
        serviceConfig = serviceImpl.getConfiguration();
        if (serviceConfig == null) {
            logger.warning(method + "securityTokenServiceImpl.getConfiguration()"
                    + " is null");
            throw new InvalidConfigurationException(
                    ErrorCode.INVALID_CONFIGURATION, "Missing configuration.");
        }
        logger.fine(method + "End");
    }

    @Override
    public synchronized SecurityToken[] getTokens(String[] services)
            throws STSException {
        String method = "getTokens() : ";
        logger.fine(method + "Start");
        // The login token must be valid before the request is built, because the request header
        // carries it. Renewing it here, under the same lock, keeps createMessageWithStsTokenHeader
        // from seeing a null token.
        updateStsToken();
        SecurityToken[] result = getTokensFromSts(services);
        logger.fine(method + "End");
        return result;
    }

    @Override
    public synchronized SecurityToken[] getTokensForSession(String[] services, String ssid)
            throws STSException {
        String method = "getTokensForSession() : ";
        logger.fine(method + "Start");
        // Same ordering as in getTokens: renew the login token first, then build the request that
        // embeds it.
        updateStsToken();
        SecurityToken[] result = getTokensForSessionFromSts(services, ssid);
        logger.fine(method + "End");
        return result;
    }

    @Override
    public synchronized SecurityToken[] getTokensForUserId(String[] services, String uid, IDType idx, String[] authn)
            throws STSException {
        String method = "getTokensForUserId() : ";
        logger.fine(method + "Start");
        // Same ordering as in getTokens: renew the login token first, then build the request that
        // embeds it.
        updateStsToken();
        SecurityToken[] result = getTokensForUserIdFromSts(services, uid, idx, authn);
        logger.fine(method + "End");
        return result;
    }

    @Override
    public synchronized SecurityToken[] getTokensForUserIdAndProfile(String[] services, String uid, IDType idx,
                                                                     String[] authn, String profile) throws STSException {
        String method = "getTokensForUserIdAndProfile() : ";
        logger.fine(method + "Start");
        // Same ordering as in getTokens: renew the login token first, then build the request that
        // embeds it.
        updateStsToken();
        SecurityToken[] result = getTokensForUserIdAndProfileFromSts(services, uid, idx, authn, profile);
        logger.fine(method + "End");
        return result;
    }

    /**
     * Ensures that the next sts call will use a new sts token. The current sts
     * token is discarded, so that the next sts request will execute a new
     * login.
     */
    public synchronized void invalidateStsToken() {
        String method = "invalidateStsToken() : ";
        logger.info(method + "invalidating sts token");
        // Clearing the field is enough. stsTokenIsValid treats null as invalid, so the next
        // request logs in again.
        stsToken = null;
    }

    /**
     * Assures that there is a valid sts token.
     *
     * @throws STSException if an error occurs
     */
    private void updateStsToken() throws STSException {
        String method = "updateStsToken() : ";
        logger.fine(method + "Start");
        if (!stsTokenIsValid()) {
            renewStsLogin();
        }
        logger.fine(method + "End");
    }

    /**
     * Checks if the stored stsToken is still valid.
     *
     * @return true if the token is valid. false otherwise.
     */
    private boolean stsTokenIsValid() {
        boolean result = false;
        // A token is usable only if it exists and its own validity period check passes. An expired
        // token therefore causes a new login before the next request.
        if ((stsToken != null) && (stsToken.validatePeriod())) {
            result = true;
        }
        return result;
    }

    /**
     * Executes the login operation on the sts server. Uses the
     * serviceImpl.getAuthCallback() method to obtain the credentials. If
     * authentication fails, uses the
     * {@link AuthCallback#loginFailed() } method to ask
     * about retrying the login operation.
     *
     * @throws STSException if an error occurs
     */
    private void renewStsLogin() throws STSException {
        String method = "renewStsLogin() : ";
        logger.fine(method + "Start");
        logger.info(method + "executing login on sts server to obtain sts token");
        try {
            SOAPMessage message = getLoginResponseCheckAuthFailure();
            // Runs only after a fault-free login response, because
            // getLoginResponseCheckAuthFailure either loops or throws on faults.
            extractStsToken(message);
        } catch (SOAPException e) {
            // handleExceptions always throws, so a SOAPException never leaves the old token in
            // place silently.
            handleExceptions(e);
        }
        logger.fine(method + "End");
    }

    private SOAPMessage getLoginResponseCheckAuthFailure()
            throws STSException, SOAPException, AuthenticationFailure {
        String method = "getLoginResponseCheckAuthFailure() : ";
        logger.fine(method + "Start");
        SOAPMessage message;
        boolean isFault;
        // The loop has no retry limit. It ends only when the login succeeds or when the callback
        // returns false, and then handleFault throws. A callback that always returns true will
        // keep sending logins while the server keeps answering with faults.
        do {
            // do until authentication succeeded, or if the user does't want
            // to retry
            message = getLoginResponse();
            SOAPBody responseBody = message.getSOAPBody();
            isFault = responseBody.hasFault();
            if (isFault) {
                SOAPFault fault = responseBody.getFault();
                QName code = fault.getFaultCodeAsQName();

                // With an AuthCallback2, every login fault goes to the callback, not only
                // FailedAuthentication, so the callback can see lock and other account codes. With
                // a plain AuthCallback, only FailedAuthentication is offered for retry. Every
                // other fault is mapped to an exception by handleFault.
                if (WSSE_FAILED_AUTHENTICATION.equals(code.getLocalPart()) ||
                        serviceImpl.getAuthCallback() instanceof AuthCallback2) {
                    // wrong password or account locked
                    // --> authentication failed
                    boolean tryAgain = callAuthCallback(fault);
                    String msg = "sts server login: authentication failed (" + code + ")"
                            + " - AuthCallback.loginFailed() returned " + tryAgain;
                    if (!tryAgain) {
                        logger.warning(method + msg + " --> login will not be retried");
                        // handleFault always throws, so isFault never stays true past this point
                        // without a retry.
                        handleFault(responseBody); // throws an exception
                    } else {
                        logger.info(method + msg + " --> retrying login");
                    }
                } else {
                    handleFault(responseBody); // throws an exception
                }
            }
        } while (isFault);
        logger.fine(method + "End");
        return message;
    }

    private boolean callAuthCallback(SOAPFault fault) {
        // wrong password or account locked
        AuthCallback callback = serviceImpl.getAuthCallback();
        boolean tryAgain = false;
        // Only AuthCallback2 receives the fault details. Each call reads them fresh from the
        // current fault, so a retried login reports the newest code, message and lock time.
        if (callback instanceof AuthCallback2) {
            // credentials or account problem
            // --> get fault data and call callback 2
            StsFaultData faultData = transferFaultResponseValues(fault);
            tryAgain = ((AuthCallback2) callback).loginFailed(faultData.code,
                    faultData.message, faultData.lockedUntil);
        } else {
            // credentials or account problem
            tryAgain = callback.loginFailed();
        }
        return tryAgain;
    }

    /**
     * searches for the element &lt;FaultResponse&gt; in the soap fault details.
     * The values of the subelements &lt;code&gt;, &lt;msg&gt; and
     * &lt;lockedUntil&gt; will be copied into a {@link StsFaultData} object
     * that is returned. If the element &lt;FaultResponse&gt; is missing,
     * {@link #transferFaultResponseValuesWSSE } is called.
     *
     * @param fault the SOAPFault
     * @return a StsFaultData object containing the transferred data
     */
    private StsFaultData transferFaultResponseValues(SOAPFault fault) {
        StsFaultData result;
        Detail detail = fault.getDetail();
        // There are two fallbacks to the plain fault code and fault string: no detail element at
        // all, or a detail without a FaultResponse element. In both cases lockedUntil stays null.
        if (detail == null) {
            result = transferFaultResponseValuesWSSE(fault);
        } else {
            Iterator<?> elem = detail.getChildElements(ELEMENTNAME_FAULT_RESPONSE);
            if (!elem.hasNext()) {
                result = transferFaultResponseValuesWSSE(fault);
            } else {
                // Only the first FaultResponse element is read; any further ones are ignored.
                SOAPElement faultResponse = (SOAPElement) elem.next();
                result = transferFaultResponseValuesFromDetails(faultResponse);
            }
        }
        return result;
    }

    /**
     * The values of the subelements &lt;code&gt;, &lt;msg&gt; and
     * &lt;lockedUntil&gt; of the given &lt;FaultResponse&gt; element will be
     * copied into a {@link StsFaultData} object that is returned.
     *
     * @return a StsFaultData object containing the transferred data
     */
    private StsFaultData transferFaultResponseValuesFromDetails(SOAPElement faultResponse) {
        String method = "transferFaultResponseValuesFromDetails() : ";
        logger.fine(method + "Start");

        StsFaultData faultData = new StsFaultData();
        faultData.code = W3cDomHelpers.getSingleChildElementText(faultResponse,
                        ELEMENTNAME_FAULTRESPONSE_CODE.getLocalPart(),
                        ELEMENTNAME_FAULTRESPONSE_CODE.getNamespaceURI()
                );
        faultData.message = W3cDomHelpers.getSingleChildElementText(faultResponse,
                        ELEMENTNAME_FAULTRESPONSE_MSG.getLocalPart(),
                        ELEMENTNAME_FAULTRESPONSE_MSG.getNamespaceURI()
                );

        Element until = W3cDomHelpers.getSingleChildElement(faultResponse,
                ELEMENTNAME_FAULTRESPONSE_LOCKEDUNTIL.getLocalPart(),
                ELEMENTNAME_FAULTRESPONSE_LOCKEDUNTIL.getNamespaceURI());
        // A missing or empty lockedUntil element leaves lockedUntil null and is not an error. A
        // present but unparsable value is an error and aborts the login with an internal-error
        // runtime exception.
        if ((until != null) && (until.getFirstChild() != null)) {
            // the <lockedUntil> element may be missing
            String untilString = until.getFirstChild().getTextContent();
            try {
                DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
                XMLGregorianCalendar lockedUntilCal
                        = datatypeFactory.newXMLGregorianCalendar(untilString);
                // The value is an xsd:dateTime lexical form, converted to a GregorianCalendar. The
                // clone hands the callback its own Calendar instance.
                faultData.lockedUntil
                        = (Calendar) lockedUntilCal.toGregorianCalendar().clone();
            } catch (DatatypeConfigurationException e) {
                logger.log(Level.WARNING, method + "error while parsing xml timestamp "
                        + "returned by the sts server : " + e.getMessage(), e);
                throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                        ErrorCode.INTERNAL_ERROR.getMessage());
            } catch (IllegalArgumentException e) {
                logger.log(Level.WARNING, method + "sts returned an invalid timestamp: "
                        + untilString + ": " + e.getMessage(), e);
                throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                        ErrorCode.INTERNAL_ERROR.getMessage());
            }
        }
        logger.fine(method + "End");
        return faultData;
    }

    /**
     * used when the fault carries no &lt;FaultResponse&gt; details. The fault
     * code and fault string of the soap fault are used instead.
     *
     * @param fault the SOAPFault
     * @return a StsFaultData object containing the transferred data
     */
    private StsFaultData transferFaultResponseValuesWSSE(SOAPFault fault) {
        // Here code holds the fault code string as the fault returns it, so it may carry a
        // namespace prefix. This differs from the FaultResponse code, which is a bare value.
        String faultCode = fault.getFaultCode();
        String faultString = fault.getFaultString();
        StsFaultData faultData = new StsFaultData();
        faultData.lockedUntil = null;
        faultData.code = faultCode;
        faultData.message = faultString;
        return faultData;
    }

    /**
     * executes the login operation and returns the response soap message.
     * Obtains the login credentials (username, password and realm) by executing
     * the AuthCallback.getUsername(), AuthCallback.getRealm() and
     * AuthCallback.getPassword() methods of the configured AuthCallback.
     *
     * @return the response of the login operation
     * @throws STSException if an error occurs
     */
    private SOAPMessage getLoginResponse() throws STSException {
        String method = "getLoginResponse() : ";
        logger.fine(method + "Start");
        AuthCallback authCallback = serviceImpl.getAuthCallback();

        // The login name is the username and the realm joined by "@". For example, username "u"
        // and realm "r" give "u@r". The callback is asked for fresh values on every attempt, so a
        // retry can use corrected credentials.
        String userid = authCallback.getUsername() + "@" + authCallback.getRealm();
        char[] password = authCallback.getPassword();

        // The password char array is converted to a String only to build the UsernameToken.
        SOAPMessage loginMessage = makeLoginMessage(userid, new String(password));
        // the login message carries the password, so its content is not logged
        logger.fine(method + "login message created for user " + userid);

        SOAPMessage response = getResponse(loginMessage);
        // Only the response is logged at fine level, never the request, because the request holds
        // the password.
        logger.fine(method + "response: " + SoapHelper.showMessage(response));
        logger.fine(method + "End");
        return response;
    }

    /**
     * Gets new tokens from the sts server by sending a getTokens soap message.
     *
     * @param services the serviceIds for which the tokens should be included
     * @return the new tokens
     * @throws STSException if an error occurs
     */
    private SecurityToken[] getTokensFromSts(String[] services)
            throws STSException {
        String method = "getTokensFromSts() : ";
        logger.fine(method + "Start");
        SecurityToken[] result = null;
        try {
            SOAPMessage getTokensFromStsMessage
                    = makeGetTokensFromStsMessage(services);
            logger.fine(method + "getTokens message: "
                    + SoapHelper.showMessage(getTokensFromStsMessage)
            );

            SOAPMessage response = getResponse(getTokensFromStsMessage);
            logger.fine(method + "getTokens response: "
                    + SoapHelper.showMessage(response)
            );

            SOAPBody responseBody = response.getSOAPBody();
            // handleFault always throws, so token extraction below runs only on a response without
            // a fault.
            if (responseBody.hasFault()) {
                handleFault(responseBody);
            }

            result = extractSecurityTokens(response, ELEMENTNAME_GET_TOKENS_RESPONSE);
        } catch (SOAPException e) {
            // handleExceptions always throws, so the null result is never returned through this
            // path.
            handleExceptions(e);
        }
        return result;
    }

    /**
     * Gets new tokens for a given sam session from the sts server by sending a
     * getTokensForSession soap message.
     *
     * @param services the serviceIds for which the tokens should be included
     * @param ssid     the sam session id
     * @return the new tokens
     * @throws STSException if an error occurs
     */
    private SecurityToken[] getTokensForSessionFromSts(String[] services, String ssid)
            throws STSException {
        String method = "getTokensForSessionFromSts() : ";
        logger.fine(method + "Start");
        SecurityToken[] result = null;
        try {
            SOAPMessage getTokensFromStsMessage
                    = makeGetTokensForSessionFromStsMessage(services, ssid);
            logger.fine(method + "getTokens message: "
                    + SoapHelper.showMessage(getTokensFromStsMessage)
            );

            SOAPMessage response = getResponse(getTokensFromStsMessage);
            logger.fine(method + "getTokens response: "
                    + SoapHelper.showMessage(response)
            );

            SOAPBody responseBody = response.getSOAPBody();
            // handleFault always throws, so token extraction below runs only on a response without
            // a fault.
            if (responseBody.hasFault()) {
                handleFault(responseBody);
            }

            result = extractSecurityTokens(response, ELEMENTNAME_GET_TOKENS_FOR_SESSION_RESPONSE);
        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return result;
    }

    /**
     * Gets new tokens for a given user from the sts server by sending a
     * getTokensForUserId soap message.
     *
     * @param services the serviceIds for which the tokens should be included
     * @param uid      the user id
     * @param idx      IDM type of the userid
     * @param authn    logins of the identity owner
     * @return the new tokens
     * @throws STSException if an error occurs
     */
    private SecurityToken[] getTokensForUserIdFromSts(
            String[] services, String uid, IDType idx, String[] authn)
            throws STSException {
        String method = "getTokensForUserIdFromSts() : ";
        logger.fine(method + "Start");
        SecurityToken[] result = null;
        try {
            SOAPMessage getTokensFromStsMessage
                    = makeGetTokensForUserIdFromStsMessage(services, uid, idx, authn);
            logger.fine(method + "getTokens message: "
                    + SoapHelper.showMessage(getTokensFromStsMessage)
            );

            SOAPMessage response = getResponse(getTokensFromStsMessage);
            logger.fine(method + "getTokens response: "
                    + SoapHelper.showMessage(response)
            );

            SOAPBody responseBody = response.getSOAPBody();
            // handleFault always throws, so token extraction below runs only on a response without
            // a fault.
            if (responseBody.hasFault()) {
                handleFault(responseBody);
            }

            result = extractSecurityTokens(response, ELEMENTNAME_GET_TOKENS_FOR_USERID_RESPONSE);
        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return result;
    }

    /**
     * Gets new tokens for a given user from the sts server by sending a
     * getTokensForUserIdAndProfile soap message.
     *
     * @param services the serviceIds for which the tokens should be included
     * @param uid      the user id
     * @param idx      IDM type of the userid
     * @param authn    logins of the identity owner
     * @param profile  the profile id
     * @return the new tokens
     * @throws STSException if an error occurs
     */
    private SecurityToken[] getTokensForUserIdAndProfileFromSts(
            String[] services, String uid, IDType idx, String[] authn, String profile) throws STSException {
        // The log prefix here is the one used for getTokensForUserIdFromSts, so log lines from
        // both methods share it.
        String method = "getTokensForUserIdFromSts() : ";
        logger.fine(method + "Start");
        SecurityToken[] result = null;
        try {
            SOAPMessage getTokensFromStsMessage = makeGetTokensForUserIdAndProfileFromStsMessage(services, uid, idx,
                    authn, profile);
            logger.fine(method + "getTokens message: " + SoapHelper.showMessage(getTokensFromStsMessage));

            SOAPMessage response = getResponse(getTokensFromStsMessage);
            logger.fine(method + "getTokens response: " + SoapHelper.showMessage(response));


            SOAPBody responseBody = response.getSOAPBody();
            // handleFault always throws, so token extraction below runs only on a response without
            // a fault.
            if (responseBody.hasFault()) {
                handleFault(responseBody);
            }

            result = extractSecurityTokens(response, ELEMENTNAME_GET_TOKENS_FOR_USERID_AND_PROFILE_RESPONSE);
        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return result;
    }

    /**
     * sends the given request message to the sts server and returns the
     * response.
     *
     * @param request the soap request
     * @return the response of the request
     * @throws STSException if an error occurs
     */
    private SOAPMessage getResponse(SOAPMessage request) throws STSException {
        String method = "getResponse() : ";
        logger.fine(method + "Start");
        SOAPMessage response = null;
        // Each call uses a new connection for a single request-response exchange. Any failure is
        // turned into an STSException by handleExceptions, including a bad endpoint or a network
        // error.
        try {
            SOAPConnectionFactory factory = SOAPConnectionFactory.newInstance();
            SOAPConnection connection = factory.createConnection();

            // The endpoint is read from the configuration on every request, so a changed address
            // applies to the next call.
            URL stsServerUrl = getStsServerUrl();
            response = connection.call(request, stsServerUrl);

            connection.close();
        } catch (Exception e) {
            handleExceptions(e);
        }
        logger.fine(method + "End");
        return response;
    }

    /**
     * obtains the sts server address and returns it as URL instance.
     *
     * @return the sts server URL address
     * @throws InvalidConfigurationException if an error occured, or if the url
     *                                       was missing
     */
    private URL getStsServerUrl() throws InvalidConfigurationException {
        String method = "readStsServerUrl() : ";
        String urlString = serviceConfig.getSTSEndpointAddress();
        // A null, empty or whitespace-only address is a configuration error, reported before any
        // attempt to build a URL.
        if ((urlString == null) || (urlString.trim().length() == 0)) {
            String message = "sts server url is missing";
            logger.warning(method + message);
            throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION,
                    message);
        } else {
            try {
                URL url = new URL(urlString);
                return url;
            } catch (MalformedURLException e) {
                String message = "sts server url is invalid: " + urlString;
                logger.log(Level.WARNING, method + message, e);
                throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION,
                        message);
            }
        }
    }

    /**
     * Creates the login soap message from the given parameters.The password is
     * encapsulated inside a UsernameToken inside a WSSecurity header.
     *
     * @param username the username
     * @param pwd      the password
     * @return the login soap message
     * @throws STSException if an error occurs
     */
    private SOAPMessage makeLoginMessage(String username, String pwd)
            throws STSException {
        SOAPMessage message = null;
        try {
            // The message is built as SOAP 1.1, the same protocol used by
            // createMessageWithStsTokenHeader.
            MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            message = factory.createMessage();
            SOAPHeader header = message.getSOAPHeader();
            SOAPBody body = message.getSOAPBody();

            // Username Token
            SaajHelpers.addUsernameToken(header, username, pwd);

            // login Element
            body.addBodyElement(ELEMENTNAME_LOGIN);

            // saveChanges brings the message headers in line with the added header and body
            // content before the message is sent.
            message.saveChanges();
        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return message;
    }

    /**
     * Creates a soap message which calls the getTokens function of the sts
     * server for the given serviceIds.The stsToken is included in a security
     * header.
     *
     * @param serviceIds the serviceIds for which the tokens should be requested
     * @return the soap message calling the getTokens function of the sts
     * @throws STSException if an error occured
     */
    private SOAPMessage makeGetTokensFromStsMessage(String[] serviceIds)
            throws STSException {

        SOAPMessage message = null;

        try {
            message = createMessageWithStsTokenHeader();

            SOAPBody body = message.getSOAPBody();

            SOAPBodyElement getTokensElement =
                    body.addBodyElement(ELEMENTNAME_GET_TOKENS);

            insertServiceIdsParameter(getTokensElement, serviceIds);

        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return message;
    }

    /**
     * Creates a soap message which calls the getTokensForSession function of
     * the sts server for the given serviceIds.The stsToken is included in a
     * security header.
     *
     * @param serviceIds the serviceIds for which the tokens should be requested
     * @param ssid       the sam session id
     * @return the soap message calling the getTokensForSession function of the sts
     * @throws STSException if an error occured
     */
    private SOAPMessage makeGetTokensForSessionFromStsMessage(String[] serviceIds,
                                                              String ssid)
            throws STSException {

        SOAPMessage message = null;

        try {
            message = createMessageWithStsTokenHeader();

            SOAPBody body = message.getSOAPBody();

            SOAPBodyElement getTokensElementForSession =
                    body.addBodyElement(ELEMENTNAME_GET_TOKENS_FOR_SESSION);

            insertServiceIdsParameter(getTokensElementForSession, serviceIds);

            SaajHelpers.addChildElementWithTextContent(
                    getTokensElementForSession, ELEMENTNAME_SSID, ssid);

        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return message;
    }

    /**
     * Creates a soap message which calls the getTokensForUserId function of the
     * sts server for the given serviceIds.The stsToken is included in a
     * security header.
     *
     * @param serviceIds the serviceIds for which the tokens should be requested
     * @param uid        the userid parameter
     * @param idx        IDM type of the userid
     * @param authn      parameter (alt-ids)
     * @return the soap message calling the getTokensForUserId function of the sts
     * @throws STSException if an error occured
     */
    private SOAPMessage makeGetTokensForUserIdFromStsMessage(
            String[] serviceIds, String uid, IDType idx, String[] authn)
            throws STSException {

        SOAPMessage message = null;
        String idxCode = null;
        // A null IDType still produces an idx element, built from a null text value by
        // SaajHelpers.
        if (idx != null) {
            idxCode = idx.getCode();
        }

        try {
            message = createMessageWithStsTokenHeader();

            SOAPBody body = message.getSOAPBody();

            SOAPBodyElement getTokensElement =
                    body.addBodyElement(ELEMENTNAME_GET_TOKENS_FOR_USERID);

            insertServiceIdsParameter(getTokensElement, serviceIds);

            SaajHelpers.addChildElementWithTextContent(
                    getTokensElement, ELEMENTNAME_UID, uid);
            SaajHelpers.addChildElementWithTextContent(
                    getTokensElement, ELEMENTNAME_IDX, idxCode);

            // add one element for every authn id
            if (authn != null) {
                for (String authnEntry : authn) {
                    SaajHelpers.addChildElementWithTextContent(
                            getTokensElement, ELEMENTNAME_AUTHN, authnEntry);
                }
            }

        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return message;
    }

    /**
     * Creates a soap message which calls the getTokensForUserIdAndProfile
     * function of the sts server for the given serviceIds.The stsToken is
     * included in a security header.
     *
     * @param serviceIds the serviceIds for which the tokens should be requested
     * @param uid        the userid parameter
     * @param idx        IDM type of the userid
     * @param authn      parameter (alt-ids)
     * @param profile    the profile id
     * @return the soap message calling the getTokensForUserIdAndProfile function of the sts
     * @throws STSException if an error occured
     */
    private SOAPMessage makeGetTokensForUserIdAndProfileFromStsMessage(String[] serviceIds, String uid, IDType idx,
                                                                       String[] authn, String profile) throws STSException {

        SOAPMessage message = null;
        String idxCode = null;
        // A null IDType still produces an idx element, built from a null text value by
        // SaajHelpers.
        if (idx != null) {
            idxCode = idx.getCode();
        }

        try {
            message = createMessageWithStsTokenHeader();

            SOAPBody body = message.getSOAPBody();

            SOAPBodyElement getTokensElement =
                    body.addBodyElement(ELEMENTNAME_GET_TOKENS_FOR_USERID_AND_PROFILE);

            insertServiceIdsParameter(getTokensElement, serviceIds);

            SaajHelpers.addChildElementWithTextContent(
                    getTokensElement, ELEMENTNAME_UID, uid);
            SaajHelpers.addChildElementWithTextContent(
                    getTokensElement, ELEMENTNAME_IDX, idxCode);

            // add one element for every authn id
            if (authn != null) {
                for (String authnEntry : authn) {
                    SaajHelpers.addChildElementWithTextContent(
                            getTokensElement, ELEMENTNAME_AUTHN, authnEntry);
                }
            }

            // profileId is added after the authn elements, so the child order is serviceId
            // elements, uid, idx, authn elements, then profileId.
            SaajHelpers.addChildElementWithTextContent(
                    getTokensElement, ELEMENTNAME_PROFILEID, profile);

        } catch (SOAPException e) {
            handleExceptions(e);
        }
        return message;
    }

    /**
     * Inserts one serviceId element for every element inside the serviceIds
     * String array. If the serviceIds array contains the strings "abc", "def"
     * and "ghi", the elements that will be added to the soap request look like
     * this:
     * <pre><code>
     * &lt;serviceId&gt;abc&lt;/serviceId&gt;
     * &lt;serviceId&gt;def&lt;/serviceId&gt;
     * &lt;serviceId&gt;ghi&lt;/serviceId&gt;
     * </code></pre>
     *
     * @param soapElement the element inside which the serviceId parameter
     *                    elements should be inserted.
     * @param serviceIds  the array containing the serviceIds.
     * @throws javax.xml.soap.SOAPException if an error occurs
     */
    private void insertServiceIdsParameter(SOAPBodyElement soapElement,
                                           String[] serviceIds)
            throws SOAPException {
        // The for-each loop needs a non-null array; a null one throws NullPointerException. An
        // empty array adds no serviceId elements. The serviceId QName carries the prefix "sch".
        for (String serviceId : serviceIds) {
            SaajHelpers.addChildElementWithTextContent(soapElement,
                    ELEMENTNAME_SERVICEID, serviceId);
        }
    }

    /**
     * Creates a soap message with a security header containing the
     * {@link #stsToken}.
     *
     * @return a new soap message with security header and stsToken
     * @throws javax.xml.soap.SOAPException if an error occurs
     */
    private SOAPMessage createMessageWithStsTokenHeader()
            throws SOAPException {
        MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
        SOAPMessage message = factory.createMessage();
        SOAPHeader header = message.getSOAPHeader();

        // Security
        SOAPHeaderElement securityHeaderElement = header.addHeaderElement(
                SaajHelpers.WSSE_SECURITY_ELEMENT_NAME);
        // mustUnderstand is set on the security header, so the server has to process it and cannot
        // ignore it.
        securityHeaderElement.setMustUnderstand(true);

        // Requires stsToken to be non-null. The public request methods ensure this by calling
        // updateStsToken first.
        Element tokenAsElement = stsToken.serializeAsDOM();
        // import the created elements into the document of the soap message,
        // and append the element to the security header
        Document soapDoc = securityHeaderElement.getOwnerDocument();
        // The token element belongs to a different DOM document. It must be imported, deep, before
        // it can be appended to the SOAP header; appending it directly is rejected by DOM.
        Element tokenAsElementImported = (Element) soapDoc.importNode(
                tokenAsElement, true);
        securityHeaderElement.appendChild(tokenAsElementImported);

        return message;
    }

    /**
     * uses the given soap response for extracting the sts token.
     *
     * @param response the soap message containing the login response
     * @throws javax.xml.soap.SOAPException if an error occurs
     * @throws STSException                 if an error occurs
     */
    private void extractStsToken(SOAPMessage response)
            throws SOAPException, STSException {

        String method = "extractStsTokenFromMessage() : ";
        logger.fine(method + "Start");

        SOAPBody body = response.getSOAPBody();

        // Only the first loginResponse element under the body is read. The response is expected to
        // contain one, since faults were already ruled out.
        Iterator<?> loginResponseIterator =
                body.getChildElements(ELEMENTNAME_LOGIN_RESPONSE);
        SOAPBodyElement loginResponseElement =
                (SOAPBodyElement) loginResponseIterator.next();
        // Replaces the cached login token, which every later request header then uses.
        stsToken = readTokenFromSoapElement(loginResponseElement);

        logger.fine(method + "End");
    }

    /**
     * reads and returns the SecurityToken objects from the given soap response.
     *
     * @param response the soap message containing the getTokens/
     *                 getTokensForSession response
     * @param elementName the name of the parent element expected beneath the body
     * @return an array consisting of the SecurityToken elements that were part
     *         of the soap message
     * @throws javax.xml.soap.SOAPException if an error occurs
     * @throws STSException                 if an error occurs
     */
    private SecurityToken[] extractSecurityTokens(SOAPMessage response,
                                                  QName elementName)
            throws STSException, SOAPException {
        List<SecurityToken> securityTokenList = new ArrayList<SecurityToken>();
        SecurityToken[] securityTokens = null;

        SOAPBody body = response.getSOAPBody();

        // Only the first response element with the given name is read. Its securityToken children
        // become the result, in document order.
        Iterator<?> getTokensResponseIterator
                = body.getChildElements(elementName);
        SOAPBodyElement getTokensResponseElement
                = (SOAPBodyElement) getTokensResponseIterator.next();

        Iterator<?> childElements =
                getTokensResponseElement.getChildElements(ELEMENTNAME_SECURITYTOKEN);
        while (childElements.hasNext()) {
            Object nextSecTokensElement = childElements.next();
            // Non-element children such as whitespace text are skipped. A response with no
            // securityToken elements gives an empty array, not null.
            if (nextSecTokensElement instanceof SOAPElement) {
                SOAPBodyElement securityTokenElement
                        = (SOAPBodyElement) nextSecTokensElement;
                SecurityToken token = readTokenFromSoapElement(securityTokenElement);
                // The time check only logs; it never rejects a token.
                checkTimeDifference(token);
                securityTokenList.add(token);
            }
        }
        securityTokens = securityTokenList.toArray(
                new SecurityToken[securityTokenList.size()]);
        return securityTokens;
    }

    /**
     * compares the notBefore timestamp of the given token with the local system
     * time and writes a log message if the difference exceeds the value
     * returned by
     * {@link SecurityTokenServiceConfiguration#getMaxTokenServiceTimeDifference() }.
     *
     * @param token the token that will be compared with the local system time.
     */
    private void checkTimeDifference(SecurityToken token) {
        String method = "checkTimeDifference() : ";
        Date serverTime = token.getNotBefore();
        if (serverTime != null) {
            Date now = new Date();
            long maxDiff = serviceConfig.getMaxTokenServiceTimeDifference();
            // The difference is taken in both directions. For example, with maxDiff 5000 ms and
            // notBefore 8000 ms after local time, the difference is 8000 ms, which is over the
            // limit and logged. A token with no notBefore is not checked.
            long difference = now.getTime() - serverTime.getTime();
            difference = Math.abs(difference);
            if (difference > maxDiff) {
                logger.warning(method + "sts server time differs more than "
                        + maxDiff + "ms from local time. "
                        + "server time: " + serverTime + ", "
                        + "local time: " + now + ", "
                        + "difference: " + difference + "ms"
                );
            }
        }
    }

    /**
     * reads the security token element from the given soap element.The soap
     * element may contain the elements &lt;tokenFormat&gt; and
     * &lt;tokenEncoding&gt; and must contain &lt;tokenData&gt;, which holds the
     * serialized security token. The token is deserialized using the
     * &lt;tokenFormat&gt; and &lt;tokenEncoding&gt; data.The resulting
     * SecurityToken is returned.
     *
     * @param tokenElement the soap element containing the security token data
     * @return the SecurityToken instance
     * @throws STSException if an error occurs.
     */
    private SecurityToken readTokenFromSoapElement(SOAPBodyElement tokenElement)
            throws STSException {
        String method = "readTokenFromSoapElement() : ";
        String format = null;
        String encoding = null;
        String tokenData = null;

        Iterator<?> childElements = tokenElement.getChildElements();
        while (childElements.hasNext()) {
            Object next = childElements.next();
            // Children are matched by full QName, namespace included. If an element repeats, its
            // last value wins. format and encoding may stay null and are passed on as null.
            if (next instanceof SOAPElement) {
                SOAPElement soapElement = (SOAPElement) next;
                QName elementQName = soapElement.getElementQName();
                if (ELEMENTNAME_TOKENFORMAT.equals(elementQName)) {
                    format = soapElement.getValue();
                }

                if (ELEMENTNAME_TOKENENCODING.equals(elementQName)) {
                    encoding = soapElement.getValue();
                }

                if (ELEMENTNAME_TOKENDATA.equals(elementQName)) {
                    tokenData = soapElement.getValue();
                }
            }
        }
        // tokenData is the only required child. Without it the response cannot be used and is
        // treated as an internal error.
        if (tokenData != null) {
            // Deserialized without validation, so an expired token is still accepted here. The
            // period check happens later in stsTokenIsValid for the login token.
            SecurityToken token = serviceImpl.deserializeTokenNoValidation(
                    tokenData, format, encoding);
            return token;
        } else {
            String msg = "element <" + ELEMENTNAME_TOKENDATA.getLocalPart() + "> is missing"
                    + " in soap response";
            logger.warning(method + msg);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }
    }

    /**
     * analyzes the soap fault and throws an exception based on the result.
     * Predefined web service security fault codes cause the following
     * exceptions to be thrown:
     * <ol><li>FailedAuthentication ->
     * {@link AuthenticationFailure }</li>
     * <li>UnsupportedSecurityToken ->
     * {@link STSRuntimeException }</li>
     * <li>UnsupportedAlgorithm ->
     * {@link STSRuntimeException }</li>
     * <li>InvalidSecurity ->
     * {@link STSRuntimeException }</li>
     * <li>InvalidSecurityToken ->
     * {@link STSRuntimeException }</li>
     * <li>FailedCheck ->
     * {@link STSRuntimeException }</li>
     * <li>MessageExpired ->
     * {@link STSRuntimeException }</li>
     * </ol>
     * <p>
     * other sts error codes generate the following exceptions:
     * </p><ul><li>F001: Permission Denied -> {@link PermissionDeniedException }</li>
     * <li>F002: Preauth failed -> {@link PreAuthorizationFailedException }</li>
     * <li>F004: WrongServiceId -> {@link WrongServiceIdException }</li>
     * <li>F005: InvalidSamSession -> {@link InvalidSessionFailure }</li>
     * <li>F006: insufficient authentication for SAM session -> {@link STSRuntimeException } (errorcode = "F006")</li>
     * <li>F007: UnknownUserDomain -> {@link UnknownUserDomainException }</li>
     * <li>F008: InvalidUserID -> {@link InvalidUserIDFailure }</li>
     * <li>F009: unknown profile id -> {@link InvalidProfileFailure }</li>
     * </ul>
     * <p>
     * Unknown sts error codes and other faults cause an
     * {@link STSRuntimeException } to be thrown.
     * </p>
     * In this case, the message for the STSRuntimeException is built from the
     * value returned by the
     * SaajHelpers.createLogMessageForFault(SOAPFault) method.
     *
     * @param body the SOAPBody containing the SOAPFault
     * @throws STSException if one of the websecurity exceptions above
     *                      occured or if other errors occured.
     */
    private void handleFault(SOAPBody body)
            throws STSException {
        String method = "handleFault() : ";
        logger.fine(method + "Start");
        SOAPFault fault = body.getFault();
        // Only the local part of the fault code is compared, so the WS-Security names match
        // whatever prefix the server uses.
        String codeString = fault.getFaultCodeAsQName().getLocalPart();
        String codeInfoMsg = "sts server returned "
                + SaajHelpers.createLogMessageForFault(fault);

        // Every branch of this method throws; none of them returns normally.
        if (WSSE_FAILED_AUTHENTICATION.equals(codeString)) {
            logger.warning(method + codeInfoMsg + " --> login failed.");
            throw new AuthenticationFailure();
        } else if (WSSE_UNSUPPORTED_SECURITY_TOKEN.equals(codeString)) {
            logger.warning(method + codeInfoMsg + " --> This probably means that a "
                    + "login request didn't contain a security header with a "
                    + "UsernameToken."
            );
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                    codeInfoMsg);
        } else if (WSSE_UNSUPPORTED_ALGORITHM.equals(codeString)) {
            logger.warning(method + codeInfoMsg + " --> This probably means that an "
                    + "invalid password encoding was used inside a UsernameToken."
            );
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                    codeInfoMsg);
        } else if (WSSE_INVALID_SECURITY.equals(codeString)) {
            logger.warning(method + codeInfoMsg + " --> This probably means that a SOAP "
                    + "request didn't contain a security header."
            );
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                    codeInfoMsg);
        } else if (WSSE_INVALID_SECURITY_TOKEN.equals(codeString)) {
            logger.warning(method + codeInfoMsg + " --> This probably means that the "
                    + "security header of a SOAP request contained an invalid security "
                    + "token."
            );
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                    codeInfoMsg);
        } else if (WSSE_FAILED_CHECK.equals(codeString)) {
            logger.warning(method + codeInfoMsg + " --> This probably means that the "
                    + "signature of the sts token is invalid"
            );
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                    codeInfoMsg);
        } else if (WSSE_MESSAGE_EXPIRED.equals(codeString)) {
            logger.warning(method + codeInfoMsg
                    + " --> This probably means that the "
                    + "validation period of the sts token has expired."
            );
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(),
                    codeInfoMsg);
        } else {
            String errorCode = null;
            Detail detail = fault.getDetail();
            if (detail != null) {
                // The STS code is searched anywhere below the detail element by namespace and
                // local name, and only the first match counts.
                NodeList codeElements = detail.getElementsByTagNameNS(
                        ELEMENTNAME_FAULTRESPONSE_CODE.getNamespaceURI(),
                        ELEMENTNAME_FAULTRESPONSE_CODE.getLocalPart()
                );
                if (codeElements.getLength() > 0) {
                    errorCode = codeElements.item(0).getTextContent();
                    if (STS_ERRORCODE_PERMISSION_DENIED.equals(errorCode)) {
                        // authorization failed
                        String msg = "sts returned " + errorCode
                                + " (Permission Denied) - Details: " + codeInfoMsg;
                        logger.warning(method + msg);
                        throw new PermissionDeniedException(null, msg);
                    } else if (STS_ERRORCODE_PREAUTH_FAILED.equals(errorCode)) {
                        String msg = "sts returned " + errorCode
                                + " (preauthorization failed) - Details: " + codeInfoMsg;
                        logger.warning(method + msg);
                        // The composed message is only logged here; this exception is created
                        // without it.
                        throw new PreAuthorizationFailedException();
                    } else if (STS_ERRORCODE_WRONG_SERVICEID.equals(errorCode)) {
                        String msg = "sts returned " + errorCode
                                + " (wrong service id) - Details: " + codeInfoMsg;
                        logger.warning(method + msg);
                        throw new WrongServiceIdException(null, msg);
                    } else if (STS_ERRORCODE_INVALID_SAM_SESSION.equals(errorCode)) {
                        logger.warning(method + "sts returned " + errorCode
                                + " (invalid sam session) - Details: " + codeInfoMsg);
                        // The composed message is only logged here; this exception carries only
                        // the session error code.
                        throw new InvalidSessionFailure(ErrorCode.INVALID_SESSIONID);
                    } else if (STS_ERRORCODE_INSUFFICIENT_AUTHENTICATION_SAM_SESSION
                            .equals(errorCode)) {
                        String msg = "sts returned " + errorCode + " (insufficient "
                                + "authentication for SAM session) - Details: "
                                + codeInfoMsg;
                        logger.warning(method + msg);
                        // F006 keeps the server code as the error code instead of being mapped to
                        // a dedicated exception.
                        throw new STSRuntimeException(errorCode, msg);
                    } else if (STS_ERRORCODE_UNKNOWN_USER_DOMAIN.equals(errorCode)) {
                        String msg = "sts returned " + errorCode
                                + " (unknown user domain) - Details: " + codeInfoMsg;
                        logger.warning(method + msg);
                        throw new UnknownUserDomainException(null, msg);
                    } else if (STS_ERRORCODE_UNKNOWN_USER_ID.equals(errorCode)) {
                        logger.warning(method + "sts returned " + errorCode
                                + " (unknown user id) - Details: " + codeInfoMsg);
                        throw new InvalidUserIDFailure();
                    } else if (STS_ERRORCODE_UNKNOWN_PROFILE_ID.equals(errorCode)) {
                        logger.warning(method + "sts returned " + errorCode
                                + " (unknown profile id) - Details: " + codeInfoMsg);
                        throw new InvalidProfileFailure();
                    }
                }
            }
            // Unknown STS codes such as F003 keep their server value as the error code. Only a
            // fault without any code element falls back to the internal error code.
            if (errorCode == null) {
                errorCode = ErrorCode.INTERNAL_ERROR.getErrorcode();
            }
            logger.warning(method + codeInfoMsg);
            throw new STSRuntimeException(errorCode, codeInfoMsg);
        }
    }

    /**
     * analyzes the given exception and throws a corresponding
     * {@link STSException }. STSExceptions are rethrown unchanged, all other
     * exceptions are logged and reported as internal errors.
     *
     * @param e the Exception object
     * @throws STSException a fully configured STSException subclass
     */
    private void handleExceptions(Exception e) throws STSException {
        String method = "handleExceptions() : ";
        // STSExceptions, including those thrown by handleFault and getStsServerUrl inside try
        // blocks, pass through unchanged so their specific type reaches the caller.
        if (e instanceof STSException) {
            throw (STSException) e;
        }
        if (e instanceof SOAPException) {
            String msg = "A SOAPException occured: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }
        if (e instanceof UnsupportedOperationException) {
            String msg = "An UnsupportedOperationException occured: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }

        // Anything else, such as a runtime failure from the SOAP connection, is logged with its
        // class name and wrapped as an internal error. This method always throws.
        String msg = "An exception occured: " + e.getClass().getCanonicalName()
                + " : " + e.getMessage();
        logger.log(Level.WARNING, method + msg, e);
        throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
    }
}
