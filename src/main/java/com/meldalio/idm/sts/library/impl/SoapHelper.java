package com.meldalio.idm.sts.library.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Renders SOAP messages for the logs.
 */
final class SoapHelper {

    private SoapHelper() {
    }

    /**
     * @return the message as text, or a note of why it could not be written
     */
    public static String showMessage(SOAPMessage message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            message.writeTo(out);
            // toString uses the platform default charset, so non-ASCII content may show
            // differently from the bytes sent.
            return out.toString();
        } catch (SOAPException e) {
            // Never throws, so logging a message cannot break the call that logs it.
            return "(message cannot be shown: " + e.getMessage() + ")";
        } catch (IOException e) {
            return "(message cannot be shown: " + e.getMessage() + ")";
        }
    }
}
