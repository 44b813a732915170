package com.meldalio.idm.sts.library.impl;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;

/**
 * Helpers for building and reading SAAJ messages.
 */
final class SaajHelpers {

    /**
     * The WS-Security header element, wsse:Security
     */
    public static final QName WSSE_SECURITY_ELEMENT_NAME = new QName(ImplConstants.NAMESPACE_WS_SECURITY, "Security", "wsse");

    private static final QName WSSE_USERNAMETOKEN_ELEMENT_NAME = new QName(ImplConstants.NAMESPACE_WS_SECURITY, "UsernameToken", "wsse");
    private static final QName WSSE_USERNAME_ELEMENT_NAME = new QName(ImplConstants.NAMESPACE_WS_SECURITY, "Username", "wsse");
    private static final QName WSSE_PASSWORD_ELEMENT_NAME = new QName(ImplConstants.NAMESPACE_WS_SECURITY, "Password", "wsse");

    private SaajHelpers() {
    }

    /**
     * Adds a wsse:Security header holding a UsernameToken with the given username and password.
     */
    public static void addUsernameToken(SOAPHeader header, String username, String password) throws SOAPException {
        // Each call adds another wsse:Security header. Calling it twice on one header gives two
        // Security elements.
        SOAPElement security = header.addHeaderElement(WSSE_SECURITY_ELEMENT_NAME);
        SOAPElement usernameToken = security.addChildElement(WSSE_USERNAMETOKEN_ELEMENT_NAME);
        addChildElementWithTextContent(usernameToken, WSSE_USERNAME_ELEMENT_NAME, username);
        // Username comes before Password. The password is sent as the given text, with no Type
        // attribute.
        addChildElementWithTextContent(usernameToken, WSSE_PASSWORD_ELEMENT_NAME, password);
    }

    /**
     * Adds a child element with the given text. A null text adds the element without content.
     */
    public static void addChildElementWithTextContent(SOAPElement parent, QName name, String text) throws SOAPException {
        SOAPElement child = parent.addChildElement(name);
        // A null text gives an empty element, not the text "null".
        if (text != null) {
            child.addTextNode(text);
        }
    }

    /**
     * Describes the fault in one line for log and exception messages: code, string and the text
     * of the detail, if any.
     */
    public static String createLogMessageForFault(SOAPFault fault) {
        StringBuilder message = new StringBuilder();
        message.append("SOAP fault: code=").append(fault.getFaultCode());
        message.append(", string=").append(fault.getFaultString());
        Detail detail = fault.getDetail();
        if (detail != null) {
            // getTextContent joins the text of every node under the detail. Without a detail the
            // part is left out, as in "SOAP fault: code=..., string=...".
            message.append(", detail=").append(detail.getTextContent().trim());
        }
        return message.toString();
    }
}
