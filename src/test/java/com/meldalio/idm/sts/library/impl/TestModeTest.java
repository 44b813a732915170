package com.meldalio.idm.sts.library.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.meldalio.idm.sts.library.DefaultAuthCallback;
import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.IDType;
import com.meldalio.idm.sts.library.InvalidConfigurationException;
import com.meldalio.idm.sts.library.InvalidProfileFailure;
import com.meldalio.idm.sts.library.InvalidSessionFailure;
import com.meldalio.idm.sts.library.InvalidTokenException;
import com.meldalio.idm.sts.library.InvalidUserIDFailure;
import com.meldalio.idm.sts.library.MissingTokenException;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenService;
import com.meldalio.idm.sts.library.SecurityTokenServiceFactory;
import com.meldalio.idm.sts.library.UnknownUserDomainException;
import com.meldalio.idm.sts.library.WrongServiceIdException;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stsstub.StsStandIn;

/**
 * Test mode: tokens from the test token configuration.
 */
public class TestModeTest {

    /**
     * Alice's mail entry states format and encoding, and her calendar entry is base64 text. Bob
     * has two mail entries that differ only in profile "family". Carol's only entry is a calendar
     * token built to be expired, so she has no mail token at all.
     */
    static final String TOKENS = "<TestTokens>"
            + "<TokenReference userId=\"alice@example.org\" serviceId=\"mail\" tokenFormat=\"saml20\" tokenEncoding=\"text/xml\">alice-mail.xml</TokenReference>"
            + "<TokenReference userId=\"alice@example.org\" serviceId=\"calendar\" tokenEncoding=\"text/base64\">alice-calendar.b64</TokenReference>"
            + "<TokenReference userId=\"bob@example.org\" serviceId=\"mail\">bob-mail.xml</TokenReference>"
            + "<TokenReference userId=\"bob@example.org\" serviceId=\"mail\" profile=\"family\">bob-mail-family.xml</TokenReference>"
            + "<TokenReference userId=\"carol@example.net\" serviceId=\"calendar\">expired.xml</TokenReference>"
            + "</TestTokens>";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so token files never
     * leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only getTokensForSessionAsksTheSamServer sets this; it stays null elsewhere, which is why
     * clean checks it.
     */
    private StsStandIn standIn;

    @Before
    public void writeTokens() throws Exception {
        // The non-ASCII given name checks that token files are read as UTF-8, since write stores
        // them in that charset.
        write("alice-mail.xml", Assertions.assertion("alice@example.org", "mail", -1, 10, "<saml:AttributeStatement>"
                + TokenTest.attribute("", "givenName", Assertions.FIELD, "Zo\u00eb") + "</saml:AttributeStatement>"));
        // MIME base64 of the UTF-8 assertion, matching the text/base64 encoding the reference list
        // declares for this file.
        write("alice-calendar.b64", Base64.getMimeEncoder().encodeToString(
                Assertions.assertion("alice@example.org", "calendar").getBytes("UTF-8")));
        write("bob-mail.xml", Assertions.assertion("bob@example.org", "mail"));
        write("bob-mail-family.xml", Assertions.assertion("bob@example.org", "mail"));
        // The test that asks for Carol's calendar token expects it to be refused with
        // VALIDATION_FAILED.
        write("expired.xml", Assertions.assertion("carol@example.net", "calendar", -20, -10, ""));
        write("tokens.xml", TOKENS);
    }

    @After
    public void clean() {
        // Without this, a later test in the same JVM that calls newService without a configuration
        // would pick up this test's config.xml.
        System.clearProperty(SecurityTokenServiceFactoryImpl.SYSTEM_PROPERTY_CONFIGURATION);
        if (standIn != null) {
            standIn.stop();
        }
    }

    private void write(String name, String content) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), content.getBytes("UTF-8"));
    }

    private String path() {
        // The trailing separator lets callers append a bare file name, as in path() +
        // "config.xml", and serves as the prefix for referenced token files.
        return folder.getRoot().getPath() + File.separator;
    }

    /**
     * The argument may be a file name inside the folder ("tokens.xml") or inline TestTokens XML,
     * as invalidTestTokenConfiguration passes.
     */
    private SimpleConfiguration configuration(String testTokenConfigFile) {
        SimpleConfiguration configuration = new SimpleConfiguration();
        configuration.setTestMode(true);
        configuration.setServiceId("mail");
        configuration.setTestTokenPath(path());
        configuration.setTestTokenConfigFile(testTokenConfigFile);
        return configuration;
    }

    private SecurityTokenService service(SimpleConfiguration configuration) throws Exception {
        return SecurityTokenServiceFactory.createFactory().newService(configuration,
                new DefaultAuthCallback("alice", "example.org", "alice-pw".toCharArray()));
    }

    private String id(String file) throws Exception {
        String text = new String(Files.readAllBytes(new File(folder.getRoot(), file).toPath()), "UTF-8");
        // (?s) lets . span newlines, so the whole text matches and is replaced by the capture
        // group. Because the leading .* is greedy, the capture is the last value preceded by a
        // space and ID=". If nothing matches, the text comes back unchanged.
        return text.replaceFirst("(?s).* ID=\"([^\"]*)\".*", "$1");
    }

    @Test
    public void configurationFileWithInlineTestTokens() throws Exception {
        // SimulateSAM together with the ssidmappings lets session id s-bob resolve to Bob without
        // any SAM server. The token list is inlined instead of named by file.
        write("config.xml", "<configuration><TestMode>true</TestMode><ServiceId>mail</ServiceId>"
                + "<TestTokenPath>" + path() + "</TestTokenPath><SimulateSAM>true</SimulateSAM>"
                + "<ssidmappings><mapping ssid=\"s-bob\" userId=\"bob@example.org\"/></ssidmappings>"
                + TOKENS + "</configuration>");
        // The factory's newService without a configuration argument reads the configuration from
        // the file this property names.
        System.setProperty(SecurityTokenServiceFactoryImpl.SYSTEM_PROPERTY_CONFIGURATION, path() + "config.xml");
        SecurityTokenService service = SecurityTokenServiceFactory.createFactory().newService(
                new DefaultAuthCallback("alice", "example.org", "alice-pw".toCharArray()));
        // The tokens come back in the order the service ids were requested: calendar first, then
        // mail.
        SecurityToken[] tokens = service.getTokens(new String[] {"calendar", "mail"});
        assertEquals("calendar", tokens[0].getAudience());
        assertEquals("mail", tokens[1].getAudience());
        assertEquals(id("alice-mail.xml"), tokens[1].getID());
        assertEquals("Zo\u00eb", tokens[1].getAttribute("givenName").getValue());

        assertEquals(id("bob-mail.xml"), service.getTokensForSession(new String[] {"mail"}, "s-bob", 0)[0].getID());
        try {
            service.getTokensForSession(new String[] {"mail"}, "s-unknown", 0);
            fail("unknown session accepted");
        } catch (InvalidSessionFailure e) {
            // expected
        }
    }

    @Test
    public void getTokensForUserIDFromTokenFile() throws Exception {
        SecurityTokenService service = service(configuration("tokens.xml"));
        SecurityToken[] tokens = service.getTokensForUserID(new String[] {"mail"}, "bob@example.org", IDType.EMAIL, null, 0);
        assertEquals(id("bob-mail.xml"), tokens[0].getID());
    }

    @Test
    public void getTokensForUserIDAndProfile() throws Exception {
        SecurityTokenService service = service(configuration("tokens.xml"));
        SecurityToken[] tokens = service.getTokensForUserIDAndProfile(new String[] {"mail"}, "bob@example.org", IDType.EMAIL, null, "family", 0);
        assertEquals(id("bob-mail-family.xml"), tokens[0].getID());
    }

    @Test
    public void getTokensForSessionAsksTheSamServer() throws Exception {
        standIn = StsStandIn.start(0, StsClientTest.DATA);
        SimpleConfiguration configuration = configuration("tokens.xml");
        configuration.setSamEndpointAddress("http://127.0.0.1:" + standIn.getPort() + "/sam");
        configuration.setSamAppId("portal");
        configuration.setSamAppSecret("portal-secret");
        SecurityTokenService service = service(configuration);
        assertEquals(id("bob-mail.xml"), service.getTokensForSession(new String[] {"mail"}, "ssid-bob", 0)[0].getID());
        try {
            service.getTokensForSession(new String[] {"mail"}, "ssid-unknown", 0);
            fail("unknown session accepted");
        } catch (InvalidSessionFailure e) {
            assertEquals(ErrorCode.INVALID_SESSIONID.getErrorcode(), e.getErrorCode());
        }
    }

    @Test
    public void requestsTheTokensCannotAnswer() throws Exception {
        SecurityTokenService service = service(configuration("tokens.xml"));
        String[] mail = {"mail"};
        // The cases are, in order: a service id absent from the list, an unlisted user, an
        // unlisted user domain, an unknown profile, and Carol, who is listed but has no mail
        // token.
        expect(WrongServiceIdException.class, service, new String[] {"unknown"}, "bob@example.org", null);
        expect(InvalidUserIDFailure.class, service, mail, "nobody@example.org", null);
        expect(UnknownUserDomainException.class, service, mail, "bob@unknown.example", null);
        expect(InvalidProfileFailure.class, service, mail, "bob@example.org", "unknown");
        expect(MissingTokenException.class, service, mail, "carol@example.net", null);
        // Test-mode tokens are still checked for their validity period: Carol's expired calendar
        // token fails validation instead of being returned.
        try {
            service.getTokensForUserID(new String[] {"calendar"}, "carol@example.net", IDType.EMAIL, null, 0);
            fail("expired token returned");
        } catch (InvalidTokenException e) {
            assertEquals(ErrorCode.VALIDATION_FAILED.getErrorcode(), e.getErrorCode());
        }
    }

    /**
     * Null profile selects getTokensForUserID, otherwise getTokensForUserIDAndProfile. The exact
     * exception class must match, so a subclass of the expected type fails the test.
     */
    private static void expect(Class<? extends STSException> expected, SecurityTokenService service, String[] services, String uid, String profile) {
        try {
            if (profile == null) {
                service.getTokensForUserID(services, uid, IDType.EMAIL, null, 0);
            } else {
                service.getTokensForUserIDAndProfile(services, uid, IDType.EMAIL, null, profile, 0);
            }
            // fail throws AssertionError, which is not an STSException, so the catch below does
            // not swallow a missing exception.
            fail(expected.getSimpleName() + " expected for " + uid);
        } catch (STSException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void invalidTestTokenConfiguration() throws Exception {
        // One list references a file that does not exist; the other uses a user id without a
        // domain part. Both must already be rejected when the service is created.
        String[] invalid = {
            "<TestTokens><TokenReference userId=\"alice@example.org\" serviceId=\"mail\">missing.xml</TokenReference></TestTokens>",
            "<TestTokens><TokenReference userId=\"alice\" serviceId=\"mail\">alice-mail.xml</TokenReference></TestTokens>",
        };
        for (String tokens : invalid) {
            try {
                service(configuration(tokens));
                fail("accepted: " + tokens);
            } catch (InvalidConfigurationException e) {
                // expected
            }
        }
    }
}
