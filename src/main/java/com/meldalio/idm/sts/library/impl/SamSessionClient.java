/*
 * Asks a SAM SOAP endpoint for the alia and domt of a session identified by an ssid.
 * sessionInformation drives the flow: createSessionInformationRequest builds the SOAP 1.1 message,
 * callSam sends it over a new connection, handleSoapFault turns a fault into an exception, and
 * parseSessionInformationResponse reads the two values. Failures other than the invalid-ssid fault
 * become an STSRuntimeException with INTERNAL_ERROR. Instances hold only the endpoint and
 * credentials, which are fixed at construction.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.InvalidSessionFailure;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.STSRuntimeException;

import java.net.URL;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SamSessionClient {
    /**
     * Immutable pair of the two text values read from a successful response.
     */
    public static class SessionInformationResponse {
        private final String domt;
        private final String alia;

        /**
         * The parameter order is alia then domt; parseSessionInformationResponse passes them in
         * that order.
         */
        SessionInformationResponse(String alia, String domt) {
            this.alia = alia;
            this.domt = domt;
        }

        public String getDomt() {
            return domt;
        }

        public String getAlia() {
            return alia;
        }
    }

    private static final String NAMESPACE_SAM_SOAP = "http://sam.idm.meldalio.com/schema/";
    /**
     * All element names share the SAM namespace, and lookups match both namespace and local name,
     * so elements in another namespace count as missing.
     */
    private static final QName REQUEST_TAGNAME_SESSIONINFORMATION = new QName(NAMESPACE_SAM_SOAP, "SessionInformation");
    private static final QName TAGNAME_SSID = new QName(NAMESPACE_SAM_SOAP, "ssid");
    private static final QName TAGNAME_ALIA = new QName(NAMESPACE_SAM_SOAP, "alia");
    private static final QName TAGNAME_DOMT = new QName(NAMESPACE_SAM_SOAP, "domt");

    private static final QName RESPONSE_TAGNAME_SESSIONINFORMATIONRESPONSE = new QName(NAMESPACE_SAM_SOAP, "SessionInformationResponse");

    /**
     * Compared exactly with the text of the first code element found inside a fault.
     */
    private static final String SAMRETURNCODE_INVALID_SSID = "F118";

    private static final String SOAPFAULT_TAGNAME_SAMRETURNCODE = "code";

    private static final String SOAP_ACTION_HEADER_NAME = "SOAPAction";
    private static final String SAM_SOAP_ACTION_SESSION_INFORMATION = "http://sam.idm.meldalio.com/sam/SessionInformation";

    private static Logger logger = Logger.getLogger(SamSessionClient.class.getCanonicalName());

    private final URL endpoint;
    private final String appid;
    private final String appsec;

    public SamSessionClient(URL endpoint, String appid, String appsec) {
        this.endpoint = endpoint;
        this.appid = appid;
        this.appsec = appsec;
    }

    /**
     * Returns only for a fault-free response that contains all expected elements; any other
     * outcome ends in an exception.
     */
    public SessionInformationResponse sessionInformation(String ssid) throws STSException {
        final String method = "sessionInformation() : ";
        logger.fine(method + "Start");
        SessionInformationResponse result;
        try {
            SOAPMessage soapRequest = this.createSessionInformationRequest(ssid);
            SOAPMessage soapResponse = this.callSam(soapRequest);

            SOAPBody soapResponseBody = soapResponse.getSOAPBody();
            if (soapResponseBody.hasFault()) {
                // handleSoapFault throws in every branch, so parsing runs only when the body has
                // no fault.
                this.handleSoapFault(soapResponseBody.getFault());
            }
            result = this.parseSessionInformationResponse(soapResponseBody);
        } catch (SOAPException e) {
            String m = "error in SAM request 'sessionInformation': " + e.getClass().getCanonicalName() + ", Message: " + e.getMessage();
            logger.log(Level.WARNING, method + m, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), m);
        }
        logger.fine(method + "End");
        return result;
    }

    SOAPMessage createSessionInformationRequest(String ssid) throws SOAPException {

        // SOAP 1.1 is chosen explicitly, and it is the protocol version that uses a SOAPAction
        // HTTP header.
        MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);

        SOAPMessage soapMessage = factory.createMessage();

        // Manipulate the SOAP Body
        SOAPBody soapMessageBody = soapMessage.getSOAPBody();
        SOAPElement sessionInformationElement = soapMessageBody.addChildElement(REQUEST_TAGNAME_SESSIONINFORMATION);

        SOAPElement ssidElement = sessionInformationElement.addChildElement(TAGNAME_SSID);
        ssidElement.setTextContent(ssid);

        // Manipulate the SOAP Header
        SOAPHeader soapHeader = soapMessage.getSOAPHeader();
        // appid and appsec are passed to SaajHelpers to go into the header, so every request
        // carries the client credentials.
        SaajHelpers.addUsernameToken(soapHeader, appid, appsec);

        // set SOAPAction http header
        MimeHeaders headers = soapMessage.getMimeHeaders();
        // MIME headers on a SAAJ message are sent as HTTP headers when SOAPConnection.call posts
        // it.
        headers.addHeader(SOAP_ACTION_HEADER_NAME, SAM_SOAP_ACTION_SESSION_INFORMATION);

        return soapMessage;
    }

    /**
     * Opens a new connection for each call and closes it in finally; a failure while closing is
     * only logged, so a response already received is still returned.
     */
    SOAPMessage callSam(SOAPMessage request) {
        final String method = "callSam() : ";
        SOAPMessage response;

        SOAPConnection connection = null;
        try {
            SOAPConnectionFactory factory = SOAPConnectionFactory.newInstance();
            connection = factory.createConnection();

            response = connection.call(request, this.endpoint);
        } catch (UnsupportedOperationException e) {
            String msg = "UnsupportedOperationException while calling SAM: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        } catch (SOAPException e) {
            String msg = "SOAPException while calling SAM: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SOAPException e) {
                    logger.log(Level.WARNING, method + "SOAPException while closing soap connection to SAM", e);
                }
            }
        }
        return response;
    }

    void handleSoapFault(SOAPFault soapFault) throws STSException {
        final String method = "handleSoapFault() : ";
        String message = "SAM returned: " + SaajHelpers.createLogMessageForFault(soapFault);
        String returncode = null;

        // Only the first matching element is read; when there is none, returncode stays null and
        // the fault is reported as an internal error.
        NodeList nodeListReturncode = soapFault.getElementsByTagNameNS(NAMESPACE_SAM_SOAP, SOAPFAULT_TAGNAME_SAMRETURNCODE);
        if (nodeListReturncode.getLength() > 0) {
            Element returncodeElement = (Element) nodeListReturncode.item(0);
            returncode = returncodeElement.getTextContent();
        }

        // Calling equals on the constant keeps this check working when returncode is null.
        if (SAMRETURNCODE_INVALID_SSID.equals(returncode)) {
            logger.warning(method + message + " - invalid session id");
            throw new InvalidSessionFailure(ErrorCode.INVALID_SESSIONID);
        } else {
            logger.warning(method + message);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), message);
        }
    }

    /**
     * Expects SessionInformationResponse as a direct child of the body, with domt and alia as its
     * direct children; if any of them is missing, getResponseChildElement throws.
     */
    SessionInformationResponse parseSessionInformationResponse(SOAPBody soapBody) {

        SOAPElement sessionInfo = getResponseChildElement(soapBody, RESPONSE_TAGNAME_SESSIONINFORMATIONRESPONSE);
        SOAPElement domtElement = getResponseChildElement(sessionInfo, TAGNAME_DOMT);
        SOAPElement aliaElement = getResponseChildElement(sessionInfo, TAGNAME_ALIA);

        String domt = domtElement.getTextContent();
        String alia = aliaElement.getTextContent();

        SessionInformationResponse response = new SessionInformationResponse(alia, domt);
        return response;
    }

    /**
     * getChildElements(QName) looks only at direct children; when several match, the first one
     * wins.
     */
    private SOAPElement getResponseChildElement(SOAPElement soapElement, QName childName) {
        final String method = "getResponseChildElement() : ";
        Iterator<?> iterator = soapElement.getChildElements(childName);
        if (!iterator.hasNext()) {
            String m = "Element <" + childName.getLocalPart() + " xmlns=\"" + childName.getNamespaceURI() + "\"> not found in SAM response";
            logger.warning(method + m);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), m);
        }
        SOAPElement child = (SOAPElement) iterator.next();
        return child;
    }


}
