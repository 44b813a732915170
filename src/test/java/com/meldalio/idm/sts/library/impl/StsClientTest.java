/*
 * Runs the public token API against an StsStandIn server started once for the class with the data
 * in DATA. Each test builds a fresh service from a SimpleConfiguration pointing at that server
 * with service id mail. The tests check the returned tokens, how STS faults and failed logins
 * surface, and how cached tokens and the login are reused and invalidated. The expected users,
 * passwords, sessions and profiles come from the data file.
 */
package com.meldalio.idm.sts.library.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldalio.idm.sts.library.AuthCallback;
import com.meldalio.idm.sts.library.AuthenticationFailure;
import com.meldalio.idm.sts.library.DefaultAuthCallback;
import com.meldalio.idm.sts.library.DefaultAuthCallback2;
import com.meldalio.idm.sts.library.IDType;
import com.meldalio.idm.sts.library.InvalidProfileFailure;
import com.meldalio.idm.sts.library.InvalidSessionFailure;
import com.meldalio.idm.sts.library.InvalidUserIDFailure;
import com.meldalio.idm.sts.library.PermissionDeniedException;
import com.meldalio.idm.sts.library.STSRuntimeException;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenService;
import com.meldalio.idm.sts.library.SecurityTokenServiceFactory;
import com.meldalio.idm.sts.library.UnknownUserDomainException;
import com.meldalio.idm.sts.library.WrongServiceIdException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stsstub.StsStandIn;

/**
 * The STS client jobs against the STS and SAM stand-in.
 */
public class StsClientTest {

    static final String DATA = "stubs/stsstub/standin-data.xml";

    /** Counts the logins, which ask for the user name once each. */
    static class CountingCallback extends DefaultAuthCallback {
        /**
         * Never reset, so it counts every login over the service's whole life.
         */
        int logins;

        CountingCallback(String username, String realm, String password) {
            super(username, realm, password.toCharArray());
        }

        @Override
        public String getUsername() {
            logins++;
            return super.getUsername();
        }
    }

    /** Records what loginFailed is handed, and retries with the right password once. */
    static class RetryingCallback extends DefaultAuthCallback2 {
        /**
         * The three lists grow together, one element per loginFailed call, so index i holds the
         * code, message and lock time of the i-th failure.
         */
        final List<String> codes = new ArrayList<String>();
        final List<String> messages = new ArrayList<String>();
        final List<Calendar> locks = new ArrayList<Calendar>();
        final String rightPassword;
        final boolean retry;
        String password;

        RetryingCallback(String username, String realm, String wrongPassword, String rightPassword, boolean retry) {
            // The empty password passed up goes unused, because getPassword below returns the
            // current password field.
            super(username, realm, new char[0]);
            this.password = wrongPassword;
            this.rightPassword = rightPassword;
            this.retry = retry;
        }

        /**
         * Builds a new array from the field on each call, so a change made in loginFailed applies
         * to the next attempt.
         */
        @Override
        public char[] getPassword() {
            return password.toCharArray();
        }

        /**
         * The return value decides whether another login is tried. With retry set, it switches to
         * the right password and returns true. Without it, it returns true after the first and
         * second failures and false after the third, so three attempts are made.
         */
        @Override
        public boolean loginFailed(String code, String message, Calendar lockedUntil) {
            codes.add(code);
            messages.add(message);
            locks.add(lockedUntil);
            if (retry) {
                password = rightPassword;
            }
            return retry || codes.size() < 3;
        }
    }

    static StsStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 asks for any free port; configuration() reads back the chosen one through
        // getPort.
        standIn = StsStandIn.start(0, DATA);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Builds a new configuration on each call, so a test may change it without affecting the
     * others.
     */
    static SimpleConfiguration configuration() {
        SimpleConfiguration configuration = new SimpleConfiguration();
        configuration.setStsEndpointAddress("http://127.0.0.1:" + standIn.getPort() + "/sts");
        configuration.setServiceId("mail");
        return configuration;
    }

    static SecurityTokenService service(AuthCallback callback) throws Exception {
        return SecurityTokenServiceFactory.createFactory().newService(configuration(), callback);
    }

    /**
     * A service that logs in as alice with the password from the data file; most tests ask for
     * tokens as this caller.
     */
    static SecurityTokenService alice() throws Exception {
        return service(new DefaultAuthCallback("alice", "example.org", "alice-pw".toCharArray()));
    }

    @Test
    public void getTokensForTwoServices() throws Exception {
        // One token per requested service, in the order requested.
        SecurityToken[] tokens = alice().getTokens(new String[] {"calendar", "mail"});
        assertEquals(2, tokens.length);
        assertEquals("calendar", tokens[0].getAudience());
        assertEquals("mail", tokens[1].getAudience());
        assertEquals("alice", tokens[1].getSubject().getName());
        assertEquals("example.org", tokens[1].getSubject().getRealm());
        assertEquals("Alice", tokens[1].getAttribute("givenName").getValue());
        assertTrue(tokens[1].getAuthDecision("mail.read").getDecision());
        assertFalse(tokens[1].getAuthDecision("mail.admin").getDecision());
    }

    @Test
    public void getTokensForSession() throws Exception {
        // alice asks on behalf of session ssid-bob, and the token's subject is the session's user,
        // bob, not the caller.
        SecurityToken[] tokens = alice().getTokensForSession(new String[] {"mail"}, "ssid-bob", 0);
        assertEquals("bob", tokens[0].getSubject().getName());
    }

    @Test
    public void getTokensForUserID() throws Exception {
        String[] authn = {"urn:oasis:names:tc:SAML:2.0:ac:classes:Password", "urn:example:otp"};
        // The MSISDN identifies bob in the data file. The requested authentication classes come
        // back unchanged in the token's authn list.
        SecurityToken[] tokens = alice().getTokensForUserID(new String[] {"mail"}, "491510000002", IDType.MSISDN, authn, 0);
        assertEquals("bob", tokens[0].getSubject().getName());
        assertArrayEquals(authn, tokens[0].getAuthnList());
    }

    @Test
    public void getTokensForUserIDAndProfile() throws Exception {
        // A null authn list is accepted, and the family profile yields carol's token for calendar.
        SecurityToken[] tokens = alice().getTokensForUserIDAndProfile(new String[] {"calendar"}, "carol@example.net", IDType.EMAIL, null, "family", 0);
        assertEquals("carol", tokens[0].getSubject().getName());
        assertEquals("calendar", tokens[0].getAudience());
    }

    @Test
    public void loginFailures() throws Exception {
        try {
            service(new DefaultAuthCallback2("bob", "example.org", "wrong".toCharArray())).getTokens(new String[] {"mail"});
            fail("wrong password accepted");
        } catch (AuthenticationFailure e) {
            // not retried
        }

        // After the first failure the callback switches to the right password, so the second login
        // succeeds. One failure is recorded, with code B001, a message and no lock time.
        RetryingCallback corrected = new RetryingCallback("alice", "example.org", "wrong", "alice-pw", true);
        assertEquals(1, service(corrected).getTokens(new String[] {"mail"}).length);
        assertEquals("B001", corrected.codes.get(0));
        assertNotNull(corrected.messages.get(0));
        assertNull(corrected.locks.get(0));

        // carol never gets the right password, so all three attempts fail. Only the third failure
        // carries a lock time, and that time lies in the future.
        RetryingCallback locked = new RetryingCallback("carol", "example.net", "wrong", "carol-pw", false);
        try {
            service(locked).getTokens(new String[] {"calendar"});
            fail("wrong password accepted");
        } catch (AuthenticationFailure e) {
            assertEquals(3, locked.codes.size());
            assertNull(locked.locks.get(1));
            assertTrue(locked.locks.get(2).getTimeInMillis() > System.currentTimeMillis());
        }
    }

    @Test
    public void stsFaultsBecomeExceptions() throws Exception {
        SecurityTokenService service = alice();
        String[] mail = {"mail"};
        try {
            service.getTokens(new String[] {"unknown"});
            fail();
        } catch (WrongServiceIdException e) {
            // F004
        }
        try {
            service.getTokensForUserID(mail, "carol@example.net", IDType.EMAIL, null, 0);
            fail();
        } catch (PermissionDeniedException e) {
            // F001
        }
        try {
            service.getTokensForSession(mail, "no-such-session", 0);
            fail();
        } catch (InvalidSessionFailure e) {
            // F005
        }
        // The domain after the @ is unknown, which is reported apart from an unknown user in a
        // known domain, as in the next case.
        try {
            service.getTokensForUserID(mail, "bob@unknown.example", IDType.EMAIL, null, 0);
            fail();
        } catch (UnknownUserDomainException e) {
            // F007
        }
        try {
            service.getTokensForUserID(mail, "nobody@example.org", IDType.EMAIL, null, 0);
            fail();
        } catch (InvalidUserIDFailure e) {
            // F008
        }
        // The user exists; only the profile name is wrong.
        try {
            service.getTokensForUserIDAndProfile(mail, "bob@example.org", IDType.EMAIL, null, "unknown", 0);
            fail();
        } catch (InvalidProfileFailure e) {
            // F009
        }
    }

    @Test
    public void unknownLoginTokenGivesRuntimeException() throws Exception {
        // A second server from the same data file issues its own login token. The service keeps
        // this configuration object, so setting the address back sends its next request to the
        // shared server with the other server's login token.
        StsStandIn other = StsStandIn.start(0, DATA);
        SimpleConfiguration configuration = configuration();
        configuration.setStsEndpointAddress("http://127.0.0.1:" + other.getPort() + "/sts");
        SecurityTokenService service = SecurityTokenServiceFactory.createFactory().newService(configuration,
                new DefaultAuthCallback("alice", "example.org", "alice-pw".toCharArray()));
        service.getTokens(new String[] {"mail"});
        other.stop();
        configuration.setStsEndpointAddress("http://127.0.0.1:" + standIn.getPort() + "/sts");
        try {
            service.getTokens(new String[] {"calendar"});
            fail("a login token of another STS was accepted");
        } catch (STSRuntimeException e) {
            // The rejection comes as a runtime exception, not an AuthenticationFailure, and its
            // message carries InvalidSecurityToken from the reply.
            assertTrue(e.getMessage(), e.getMessage().contains("InvalidSecurityToken"));
        }
    }

    @Test
    public void tokenCache() throws Exception {
        CountingCallback callback = new CountingCallback("alice", "example.org", "alice-pw");
        SecurityTokenService service = service(callback);
        String[] mail = {"mail"};
        String[] calendar = {"calendar"};
        SecurityToken token = service.getTokens(mail)[0];
        // Asking with 60000 returns the cached token object, and the login is not repeated. Asking
        // with 6 * 60000 brings a different token.
        assertSame(token, service.getTokens(mail, 60000)[0]);
        assertEquals(1, callback.logins);
        SecurityToken longer = service.getTokens(mail, 6 * 60000)[0];
        assertNotSame(token, longer);

        SecurityToken other = service.getTokens(calendar)[0];
        // Invalidating mail leaves the calendar token cached.
        service.invalidateTokensForServices(mail);
        assertNotSame(longer, service.getTokens(mail)[0]);
        assertSame(other, service.getTokens(calendar)[0]);

        SecurityToken session = service.getTokensForSession(mail, "ssid-bob", 0)[0];
        service.invalidateTokensForSession("ssid-bob");
        assertNotSame(session, service.getTokensForSession(mail, "ssid-bob", 0)[0]);

        SecurityToken user = service.getTokensForUserID(mail, "bob@example.org", IDType.EMAIL, null, 0)[0];
        service.invalidateTokensForUserID("bob@example.org");
        assertNotSame(user, service.getTokensForUserID(mail, "bob@example.org", IDType.EMAIL, null, 0)[0]);
        // The session and user-ID invalidations make new tokens be fetched but keep the login, so
        // the count is still one.
        assertEquals(1, callback.logins);

        other = service.getTokens(calendar)[0];
        // invalidateAllTokens also ends the login, so the next request logs in again and the count
        // rises to two.
        service.invalidateAllTokens();
        assertNotSame(other, service.getTokens(calendar)[0]);
        assertEquals(2, callback.logins);

        CountingCallback next = new CountingCallback("alice", "example.org", "alice-pw");
        // A new callback makes the service log in again through it, although it had logged in
        // before.
        service.setAuthCallback(next);
        service.getTokens(calendar);
        assertEquals(1, next.logins);
    }

    @Test
    public void cacheKeepsTheLastUsedTokens() throws Exception {
        // With max 2 and keep 1, the session token is the third entry. It pushes the plain mail
        // and calendar tokens out and alone stays cached, so a later plain mail request returns a
        // new object.
        SimpleConfiguration configuration = configuration();
        configuration.setMaxCachedTokens(2);
        configuration.setKeepCachedTokens(1);
        SecurityTokenService service = SecurityTokenServiceFactory.createFactory().newService(configuration,
                new DefaultAuthCallback("alice", "example.org", "alice-pw".toCharArray()));
        String[] mail = {"mail"};
        SecurityToken first = service.getTokens(mail)[0];
        service.getTokens(new String[] {"calendar"});
        SecurityToken session = service.getTokensForSession(mail, "ssid-bob", 0)[0];
        assertSame(session, service.getTokensForSession(mail, "ssid-bob", 0)[0]);
        assertNotSame(first, service.getTokens(mail)[0]);
    }
}
