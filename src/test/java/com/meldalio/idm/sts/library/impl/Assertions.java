package com.meldalio.idm.sts.library.impl;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Builds SAML 2.0 assertions as text for the tests, valid around the current time.
 */
final class Assertions {

    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String FIELD = "urn:com:telekom:idm:1.0:attrname-format:field";
    static final String FEATURE = "urn:com:telekom:idm:1.0:attrname-format:feature";

    private Assertions() {
    }

    /**
     * An assertion for user (local@domain) and audience, valid from now + fromMinutes to now +
     * toMinutes, with the given statements after its Conditions.
     */
    static String assertion(String user, String audience, int fromMinutes, int toMinutes, String statements) {
        // Cut to whole seconds so the printed times have no fraction.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        int at = user.indexOf('@');
        // The "_" prefix keeps the ID a valid xsd:ID even when the UUID starts with a digit.
        return "<saml:Assertion xmlns:saml=\"" + SAML + "\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now
                + "\" Version=\"2.0\"><saml:Issuer>test-issuer</saml:Issuer><saml:Subject>"
                + "<saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\" NameQualifier=\""
                + user.substring(at + 1) + "\">" + user.substring(0, at) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"/></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.plus(fromMinutes, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\""
                + now.plus(toMinutes, ChronoUnit.MINUTES) + "\"><saml:AudienceRestriction><saml:Audience>" + audience
                + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>" + statements + "</saml:Assertion>";
    }

    /** An assertion valid from a minute ago for ten minutes, without statements. */
    static String assertion(String user, String audience) {
        // Valid from one minute before now until ten minutes after, so clock skew of under a
        // minute does not matter.
        return assertion(user, audience, -1, 10, "");
    }
}
