/*
 * Checks how the factory reads the configuration file named by a system property. Each test writes
 * the given entries into a file in a temporary folder, points the property at it and builds a
 * service. It then checks the values taken over, the entries refused with error code LC03, and how
 * the auth callback is chosen when none is passed.
 */
package com.meldalio.idm.sts.library.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldalio.idm.sts.library.AuthCallback;
import com.meldalio.idm.sts.library.DefaultAuthCallback;
import com.meldalio.idm.sts.library.InvalidConfigurationException;
import com.meldalio.idm.sts.library.SecurityTokenServiceConfiguration;
import com.meldalio.idm.sts.library.SecurityTokenServiceFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading the configuration file named by the system property.
 */
public class ConfigurationTest {

    /** An AuthCallback with a public no-argument constructor, for AuthCallbackClass. */
    public static class ConfiguredCallback extends DefaultAuthCallback {
        /**
         * The fixed user name lets the test tell that this configured class, not a passed
         * callback, was instantiated.
         */
        public ConfiguredCallback() {
            super("configured", "realm", "secret".toCharArray());
        }
    }

    /**
     * Gives each test fresh files that JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * System properties are global to the JVM. Without clearing them, one test's file name and the
     * proxy settings its file caused would carry over into the next test.
     */
    @After
    public void clearProperties() {
        System.clearProperty(SecurityTokenServiceFactoryImpl.SYSTEM_PROPERTY_CONFIGURATION);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Wraps the entries in a configuration root element and writes them as UTF-8. It casts the
     * result to the implementation so the tests can read its configuration and callback.
     */
    private SecurityTokenServiceImpl newService(String entries, AuthCallback callback) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), ("<configuration>" + entries + "</configuration>").getBytes("UTF-8"));
        // Must be set before the factory builds the service, because the file is found only
        // through this property.
        System.setProperty(SecurityTokenServiceFactoryImpl.SYSTEM_PROPERTY_CONFIGURATION, file.getPath());
        return (SecurityTokenServiceImpl) SecurityTokenServiceFactory.createFactory().newService(callback);
    }

    @Test
    public void valuesOfTheFileReachTheConfiguration() throws Exception {
        AuthCallback callback = new DefaultAuthCallback("user", "realm", "pw".toCharArray());
        // The values show the conversions: spaces around the STS address are trimmed, TRUE and 1
        // both read as true, 0 reads as false, and the proxy entries end up as JVM system
        // properties.
        SecurityTokenServiceImpl service = newService("<TestMode>0</TestMode>"
                + "<STSEndpointAddress> http://127.0.0.1:1/sts </STSEndpointAddress>"
                + "<MaxTokenServiceTimeDifference>2500</MaxTokenServiceTimeDifference>"
                + "<MaxCachedTokens>7</MaxCachedTokens><KeepCachedTokens>3</KeepCachedTokens>"
                + "<ServiceId>svc</ServiceId><SAMEndpointAddress>http://127.0.0.1:1/sam</SAMEndpointAddress>"
                + "<SAMAppId>app</SAMAppId><SAMAppSecret>appsecret</SAMAppSecret>"
                + "<ValidateSignaturesIfPresent>TRUE</ValidateSignaturesIfPresent><SimulateSAM>1</SimulateSAM>"
                + "<TestTokenPath>/tokens/</TestTokenPath>"
                + "<ssidmappings><mapping ssid=\"s1\" userId=\"a@b\"/></ssidmappings>"
                + "<ProxyHost>proxy.invalid</ProxyHost><ProxyPort>8080</ProxyPort>", callback);
        SecurityTokenServiceConfiguration conf = service.getConfiguration();
        assertFalse(conf.isTestMode());
        assertEquals("http://127.0.0.1:1/sts", conf.getSTSEndpointAddress());
        assertEquals(2500, conf.getMaxTokenServiceTimeDifference());
        assertEquals(7, conf.getMaxCachedTokens());
        assertEquals(3, conf.getKeepCachedTokens());
        assertEquals("svc", conf.getServiceId());
        assertEquals("http://127.0.0.1:1/sam", conf.getSAMEndpointAddress());
        assertEquals("app", conf.getSAMAppId());
        assertEquals("appsecret", conf.getSAMAppSecret());
        assertTrue(conf.isValidateSignatureIfPresent());
        assertTrue(conf.isSimulateSAM());
        assertEquals("/tokens/", conf.getTestTokenPath());
        // The ssid attribute becomes the map key and userId its value.
        assertEquals("a@b", conf.getSSIDUserNameMappings().get("s1"));
        assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
        assertEquals("8080", System.getProperty("http.proxyPort"));
        assertEquals(callback, service.getAuthCallback());
    }

    @Test
    public void invalidEntriesAreRefused() throws Exception {
        // Each entry is wrong in one way: no TestMode at all, a TestMode of yes, a count that is
        // not a number, or a blank ssid. TestMode false is added to the later ones so that only
        // the named entry is at fault.
        String[] invalid = {
            "<ServiceId>svc</ServiceId>",
            "<TestMode>yes</TestMode>",
            "<TestMode>false</TestMode><MaxCachedTokens>ten</MaxCachedTokens>",
            "<TestMode>false</TestMode><ssidmappings><mapping ssid=\" \" userId=\"a@b\"/></ssidmappings>",
        };
        for (String entries : invalid) {
            try {
                newService(entries, new DefaultAuthCallback("user", "realm", "pw".toCharArray()));
                // fail throws an AssertionError, which the catch below does not take, so an entry
                // that is accepted ends the test as a failure.
                fail("accepted: " + entries);
            } catch (InvalidConfigurationException e) {
                assertEquals("LC03", e.getErrorCode());
            }
        }
    }

    @Test
    public void withoutCallbackTheConfiguredClassIsInstantiated() throws Exception {
        // With a null callback, the service instantiates AuthCallbackClass through its public
        // no-argument constructor. java.lang.String has such a constructor too, so the second case
        // shows the class must also be an AuthCallback.
        SecurityTokenServiceImpl service = newService("<TestMode>false</TestMode><AuthCallbackClass>"
                + ConfiguredCallback.class.getName() + "</AuthCallbackClass>", null);
        assertEquals("configured", service.getAuthCallback().getUsername());
        try {
            newService("<TestMode>false</TestMode><AuthCallbackClass>java.lang.String</AuthCallbackClass>", null);
            fail("a class that is no AuthCallback was accepted");
        } catch (InvalidConfigurationException e) {
            assertEquals("LC03", e.getErrorCode());
        }
    }
}
