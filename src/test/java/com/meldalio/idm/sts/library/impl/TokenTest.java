/*
 * Builds SAML 2.0 assertions in memory, signs them with HMAC or RSA and encrypts elements with
 * Apache xmlsec, then checks how deserializeToken reads, validates, decrypts and reserializes
 * them. Tokens flow through parse into a DOM, are changed by encrypt and sign, and are turned back
 * into text before reaching the service. The HMAC key is the SHA-1 digest of a password and the
 * key-wrap key comes from its SHA-256 digest. A service created with that same password through
 * its DefaultAuthCallback can therefore verify and decrypt, while any other password cannot.
 * TestModeTest reuses the attribute helper.
 */
package com.meldalio.idm.sts.library.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldalio.idm.sts.library.DefaultAuthCallback;
import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.Instance;
import com.meldalio.idm.sts.library.InvalidTokenEncodingException;
import com.meldalio.idm.sts.library.InvalidTokenException;
import com.meldalio.idm.sts.library.InvalidTokenFormatException;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenService;
import com.meldalio.idm.sts.library.SecurityTokenServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.RetrievalMethod;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Deserializing, validating, reading, decrypting and serializing tokens. The tokens are built
 * here, signed and encrypted with xmlsec.
 */
public class TokenTest {

    /**
     * This secret is both the service's callback password and the source of the signing and
     * key-wrap keys, so the two always have to agree.
     */
    static final String PASSWORD = "mail-secret";
    /**
     * Namespace of the ext:Instance and ext:InstanceType attributes that bind an attribute to an
     * instance.
     */
    static final String EXT = "http://token.idm.meldalio.com/saml/assertion/extension";
    /**
     * Two AuthnStatements supply the authn list in order. givenName (FIELD format) becomes an
     * attribute, and mail.read (FEATURE format) becomes an auth decision. quota and send are bound
     * to mailbox instance inid-1, and number to phone instance inid-2.
     */
    static final String STATEMENTS = "<saml:AuthnStatement AuthnInstant=\"2026-01-01T00:00:00Z\"><saml:AuthnContext>"
            + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef>"
            + "</saml:AuthnContext></saml:AuthnStatement>"
            + "<saml:AuthnStatement AuthnInstant=\"2026-01-01T00:00:00Z\"><saml:AuthnContext>"
            + "<saml:AuthnContextClassRef>urn:example:otp</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
            + "<saml:AttributeStatement xmlns:ext=\"" + EXT + "\">"
            + attribute("", "givenName", Assertions.FIELD, "Alice")
            + attribute("", "mail.read", Assertions.FEATURE, "true")
            + attribute(" ext:Instance=\"inid-1\" ext:InstanceType=\"mailbox\"", "quota", Assertions.FIELD, "10")
            + attribute(" ext:Instance=\"inid-1\" ext:InstanceType=\"mailbox\"", "send", Assertions.FEATURE, "false")
            + attribute(" ext:Instance=\"inid-2\" ext:InstanceType=\"phone\"", "number", Assertions.FIELD, "123")
            + "</saml:AttributeStatement>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initXmlSecurity() {
        // xmlsec must be initialised once before any signature or cipher object is built.
        Init.init();
    }

    @After
    public void clearTrustStore() {
        // Only the trusted-CA test sets this property; clearing it keeps that trust store away
        // from later tests.
        System.clearProperty("javax.net.ssl.trustStore");
    }

    static String attribute(String instance, String name, String format, String value) {
        // The instance text is pasted raw after the element name, so it must be empty or start
        // with a space. For example, attribute("", "x", f, "1") yields <saml:Attribute Name="x"
        // NameFormat="f"> with one AttributeValue of 1.
        return "<saml:Attribute" + instance + " Name=\"" + name + "\" NameFormat=\"" + format + "\"><saml:AttributeValue>"
                + value + "</saml:AttributeValue></saml:Attribute>";
    }

    static SimpleConfiguration configuration() {
        SimpleConfiguration configuration = new SimpleConfiguration();
        configuration.setServiceId("mail");
        return configuration;
    }

    /**
     * The password passed here is the secret from which the service derives its HMAC and
     * decryption keys.
     */
    static SecurityTokenService service(SimpleConfiguration configuration, String password) throws Exception {
        return SecurityTokenServiceFactory.createFactory().newService(configuration,
                new DefaultAuthCallback("mail", "services", password.toCharArray()));
    }

    static SecurityTokenService service() throws Exception {
        return service(configuration(), PASSWORD);
    }

    static Document parse(String text) throws Exception {
        return W3cDomHelpers.parseString(text);
    }

    static String text(Document token) throws Exception {
        return W3cDomHelpers.toString(token.getDocumentElement());
    }

    /** Signs the assertion over the given reference, with the key and, if given, the certificate. */
    static Document sign(Document token, String algorithm, Key key, X509Certificate certificate, String reference) throws Exception {
        Element assertion = token.getDocumentElement();
        // An empty base URI; SignedInfo is canonicalised with exclusive C14N, comments omitted.
        XMLSignature signature = new XMLSignature(token, "", algorithm, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        // The Signature becomes the assertion's second child, directly after the first child,
        // which the tests treat as the Issuer.
        assertion.insertBefore(signature.getElement(), assertion.getFirstChild().getNextSibling());
        Transforms transforms = new Transforms(token);
        // The enveloped-signature transform cuts the Signature element out of the digested
        // content; otherwise the digest would have to cover its own value.
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        signature.addDocument(reference, transforms, Constants.ALGO_ID_DIGEST_SHA1);
        // HMAC callers pass null. An RSA token without an embedded certificate must then be
        // checked with a configured certificate file.
        if (certificate != null) {
            signature.addKeyInfo(certificate);
        }
        signature.sign(key);
        return token;
    }

    static Document signHmac(Document token, String password) throws Exception {
        // 20-byte key: the SHA-1 digest of the UTF-8 password. "wrong" therefore gives a different
        // key and a signature the service refuses.
        byte[] key = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
        // The reference targets the assertion's own ID, so the signature covers the whole
        // assertion.
        return sign(token, XMLSignature.ALGO_ID_MAC_HMAC_SHA1, new SecretKeySpec(key, "HmacSHA1"),
                null, "#" + token.getDocumentElement().getAttribute("ID"));
    }

    static String signedToken(String statements) throws Exception {
        return text(signHmac(parse(Assertions.assertion("alice@example.org", "mail", -1, 10, statements)), PASSWORD));
    }

    /**
     * Replaces the element by a wrapper (EncryptedID or EncryptedAttribute) holding it as
     * EncryptedData, and the EncryptedKey that wraps its key with the password's SHA-256.
     */
    static void encrypt(Element element, String wrapper, int bits, String keyId, String password) throws Exception {
        Document token = element.getOwnerDocument();
        // A new random AES key is generated for each encrypted element.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(bits);
        SecretKey sessionKey = generator.generateKey();
        // Any size other than 128 selects AES-256, for both data and key wrap below.
        XMLCipher dataCipher = XMLCipher.getInstance(bits == 128 ? XMLCipher.AES_128 : XMLCipher.AES_256);
        dataCipher.init(XMLCipher.ENCRYPT_MODE, sessionKey);
        // The plaintext element stays in the document here; it is swapped for the wrapper only at
        // the end of this method.
        EncryptedData encryptedData = dataCipher.encryptData(token, element);
        KeyInfo keyInfo = new KeyInfo(token);
        // Points the data at the EncryptedKey whose Id is set to keyId below; each encrypted
        // element needs its own keyId so the two can be matched.
        keyInfo.add(new RetrievalMethod(token, "#" + keyId, null, "http://www.w3.org/2001/04/xmlenc#EncryptedKey"));
        encryptedData.setKeyInfo(keyInfo);

        // The wrap key is the first bits/8 bytes of the SHA-256 digest: 16 of its 32 bytes for 128
        // bits, all 32 for 256.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
        XMLCipher keyCipher = XMLCipher.getInstance(bits == 128 ? XMLCipher.AES_128_KeyWrap : XMLCipher.AES_256_KeyWrap);
        keyCipher.init(XMLCipher.WRAP_MODE, new SecretKeySpec(hash, 0, bits / 8, "AES"));
        EncryptedKey encryptedKey = keyCipher.encryptKey(token, sessionKey);
        encryptedKey.setId(keyId);

        // The wrapper holds EncryptedData followed by EncryptedKey as siblings, both turned into
        // DOM elements by martial.
        Element encrypted = token.createElementNS(Assertions.SAML, "saml:" + wrapper);
        encrypted.appendChild(dataCipher.martial(token, encryptedData));
        encrypted.appendChild(keyCipher.martial(token, encryptedKey));
        element.getParentNode().replaceChild(encrypted, element);
    }

    @Test
    public void deserializeAndReadToken() throws Exception {
        SecurityToken token = service().deserializeToken(signedToken(STATEMENTS), "saml20");
        assertEquals("test-issuer", token.getIssuer());
        assertEquals("mail", token.getAudience());
        assertEquals("alice", token.getSubject().getName());
        assertEquals("example.org", token.getSubject().getRealm());
        assertEquals("urn:oasis:names:tc:SAML:2.0:cm:bearer", token.getSubject().getConfirmation());
        assertArrayEquals(new String[] {"urn:oasis:names:tc:SAML:2.0:ac:classes:Password", "urn:example:otp"}, token.getAuthnList());
        assertEquals("Alice", token.getAttribute("givenName").getValue());
        // FEATURE attributes are reported only as auth decisions. Instance-bound entries are
        // missing from the top-level iterators, so the total is 2: givenName plus mail.read.
        assertNull(token.getAttribute("mail.read"));
        assertTrue(token.getAuthDecision("mail.read").getDecision());
        assertEquals(2, count(token.getAttributes()) + count(token.getAuthDecisions()));

        // Two distinct instance ids, inid-1 and inid-2, give two instances.
        assertEquals(2, count(token.getInstances()));
        Set<String> types = new HashSet<String>();
        token.getInstanceTypes().forEachRemaining(types::add);
        assertEquals(new HashSet<String>(java.util.Arrays.asList("mailbox", "phone")), types);
        Iterator<Instance> mailboxes = token.getInstancesForType("mailbox");
        Instance mailbox = mailboxes.next();
        assertFalse(mailboxes.hasNext());
        assertEquals("inid-1", mailbox.getINID());
        assertEquals("10", token.getAttributeForInstance(mailbox, "quota").getValue());
        // An attribute read through an instance refers back to an Instance equal to the one it was
        // looked up with.
        assertEquals(mailbox, token.getAttributeForInstance(mailbox, "quota").getInstance());
        assertFalse(token.getAuthDecisionForInstance(mailbox, "send").getDecision());
        assertEquals(1, count(token.getAttributesForInstance(mailbox)));
        assertEquals(1, count(token.getAuthDecisionsForInstance(mailbox)));
    }

    static int count(Iterator<?> iterator) {
        int count = 0;
        // Consumes the iterator while counting, so it cannot be reused afterwards.
        for (; iterator.hasNext(); iterator.next()) {
            count++;
        }
        return count;
    }

    @Test
    public void serializedTokensDeserializeAgain() throws Exception {
        SecurityTokenService service = service();
        String text = signedToken(STATEMENTS);
        SecurityToken token = service.deserializeToken(text, "saml20");
        // serializeAsText gives back exactly the received text, so a signed token survives being
        // passed on.
        assertEquals(text, token.serializeAsText());
        assertEquals(token.getID(), service.deserializeToken(token.serializeAsText(), "saml20").getID());
        // MIME base64 of the same UTF-8 text, which the base64 deserialize overload accepts.
        String base64 = token.serializeAsText("text/base64");
        assertEquals(text, new String(Base64.getMimeDecoder().decode(base64), "UTF-8"));
        assertEquals(token.getID(), service.deserializeToken(base64, "saml20", "text/base64").getID());
        assertEquals(token.getID(), service.deserializeToken(token.serializeAsDOM(), "saml20").getID());
        // The accented name round-trips through base64 only if both encoding and decoding use
        // UTF-8.
        SecurityToken accented = service.deserializeToken(signedToken(STATEMENTS.replace("Alice", "Zo\u00eb")), "saml20");
        assertEquals("Zo\u00eb", service.deserializeToken(accented.serializeAsText("text/base64"), "saml20", "text/base64")
                .getAttribute("givenName").getValue());
        try {
            token.serializeAsText("text/plain");
            fail("unknown encoding accepted");
        } catch (InvalidTokenEncodingException e) {
            assertEquals(ErrorCode.INVALID_TOKENENCODING.getErrorcode(), e.getErrorCode());
        }
    }

    @Test
    public void textThatIsNoTokenIsRefused() throws Exception {
        SecurityTokenService service = service();
        // A valid signed token, so each refusal below comes only from the format or encoding
        // argument.
        String text = signedToken("");
        try {
            service.deserializeToken(text, "saml11");
            fail("unknown format accepted");
        } catch (InvalidTokenFormatException e) {
            // expected
        }
        try {
            service.deserializeToken(text, "saml20", "text/plain");
            fail("unknown encoding accepted");
        } catch (InvalidTokenEncodingException e) {
            // expected
        }
        // Three non-tokens: a root in a foreign namespace, text that is no XML, and an attribute
        // with an unknown NameFormat. The last one is unsigned, yet NOT_VALID_TOKEN is expected
        // rather than VALIDATION_FAILED.
        String[] invalid = {"<Assertion xmlns=\"urn:other\"/>", "no xml", Assertions.assertion("alice@example.org", "mail", -1, 10,
                "<saml:AttributeStatement>" + attribute("", "x", "urn:other:format", "1") + "</saml:AttributeStatement>")};
        for (String noToken : invalid) {
            try {
                service.deserializeToken(noToken, "saml20");
                fail("accepted: " + noToken);
            } catch (InvalidTokenException e) {
                // noToken is the assertion message, so a failure shows which input was accepted or
                // got the wrong code.
                assertEquals(noToken, ErrorCode.NOT_VALID_TOKEN.getErrorcode(), e.getErrorCode());
            }
        }
    }

    /**
     * Expects VALIDATION_FAILED specifically, which separates a well-formed token failing its
     * checks from text that is no token.
     */
    private static void assertRefused(SecurityTokenService service, String token) throws Exception {
        try {
            service.deserializeToken(token, "saml20");
            fail("token accepted");
        } catch (InvalidTokenException e) {
            assertEquals(ErrorCode.VALIDATION_FAILED.getErrorcode(), e.getErrorCode());
        }
    }

    @Test
    public void validationOfPeriodAudienceAndHmacSignature() throws Exception {
        // This assertion is expired, so the default service refuses it. A time difference of 2 *
        // 60000 = 120000 makes the same token acceptable.
        String expired = text(signHmac(parse(Assertions.assertion("alice@example.org", "mail", -10, -1, "")), PASSWORD));
        assertRefused(service(), expired);
        SimpleConfiguration tolerant = configuration();
        tolerant.setMaxTokenServiceTimeDifference(2 * 60000);
        service(tolerant, PASSWORD).deserializeToken(expired, "saml20");

        // In order: audience calendar instead of the configured mail, a key derived from "wrong",
        // and no signature at all.
        assertRefused(service(), text(signHmac(parse(Assertions.assertion("alice@example.org", "calendar")), PASSWORD)));
        assertRefused(service(), text(signHmac(parse(Assertions.assertion("alice@example.org", "mail")), "wrong")));
        assertRefused(service(), Assertions.assertion("alice@example.org", "mail"));

        // a valid signature over another element than the assertion
        Document other = parse(Assertions.assertion("alice@example.org", "mail"));
        // The first child gets an ID so a signature can cover it alone. That signature is valid
        // but does not cover the assertion, so the token is still refused.
        Element issuer = (Element) other.getDocumentElement().getFirstChild();
        issuer.setAttribute("ID", "issuer");
        byte[] key = MessageDigest.getInstance("SHA-1").digest(PASSWORD.getBytes("UTF-8"));
        assertRefused(service(), text(sign(other, XMLSignature.ALGO_ID_MAC_HMAC_SHA1, new SecretKeySpec(key, "HmacSHA1"), null, "#issuer")));

        // Test mode with an empty inline token list skips signature checks by default, so a badly
        // signed token passes. setValidateSignatureIfPresent(true) restores the check.
        SimpleConfiguration testMode = configuration();
        testMode.setTestMode(true);
        testMode.setTestTokenConfigFile("<TestTokens/>");
        String wronglySigned = text(signHmac(parse(Assertions.assertion("alice@example.org", "mail")), "wrong"));
        service(testMode, PASSWORD).deserializeToken(wronglySigned, "saml20");
        testMode.setValidateSignatureIfPresent(true);
        assertRefused(service(testMode, PASSWORD), wronglySigned);
    }

    static File resource(String name) throws Exception {
        return new File(TokenTest.class.getResource(name).toURI());
    }

    static X509Certificate certificate(String name) throws Exception {
        return X509CertificateHelpers.readFromFile(resource(name).getPath());
    }

    static String rsaSignedToken(String issuer, X509Certificate embedded) throws Exception {
        String pem = new String(Files.readAllBytes(resource("sts-key.pem").toPath()), "US-ASCII");
        // Removing the BEGIN/END armour lines leaves base64 DER; the MIME decoder skips the line
        // breaks. The result is read as a PKCS#8 RSA private key.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]*-----", ""));
        Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        // Replacing "test-issuer" in the assertion text lets tests vary the issuer name.
        Document token = parse(Assertions.assertion("alice@example.org", "mail").replace("test-issuer", issuer));
        return text(sign(token, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, key, embedded, "#" + token.getDocumentElement().getAttribute("ID")));
    }

    @Test
    public void rsaSignatureCheckedWithTheCertificateFile() throws Exception {
        SimpleConfiguration configuration = configuration();
        // The test expects sts.pem to verify tokens signed with sts-key.pem, and ca.pem, a
        // different key, to make the same token fail.
        configuration.setSTSCertificateFile(resource("sts.pem").getPath());
        String token = rsaSignedToken("test-sts", null);
        service(configuration, "unused").deserializeToken(token, "saml20");
        configuration.setSTSCertificateFile(resource("ca.pem").getPath());
        assertRefused(service(configuration, "unused"), token);
    }

    @Test
    public void rsaSignatureWithEmbeddedCertificateOfATrustedCa() throws Exception {
        // A trust store holding only the CA certificate, written to a file and named through
        // javax.net.ssl.trustStore so the service can check embedded certificates against it.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", certificate("ca.pem"));
        File trustStoreFile = folder.newFile();
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        SimpleConfiguration configuration = configuration();
        // Accepting a token needs both a matching issuer name and an embedded certificate that
        // chains to the trusted CA; the two refusals below each break one of these.
        configuration.setSTSIssuerName("test-sts");

        service(configuration, "unused").deserializeToken(rsaSignedToken("test-sts", certificate("sts.pem")), "saml20");
        assertRefused(service(configuration, "unused"), rsaSignedToken("other-sts", certificate("sts.pem")));
        assertRefused(service(configuration, "unused"), rsaSignedToken("test-sts", certificate("rogue.pem")));
    }

    @Test
    public void encryptedIdAndAttributeAreDecrypted() throws Exception {
        Document token = parse(Assertions.assertion("alice@example.org", "mail", -1, 10, "<saml:AttributeStatement>"
                + attribute("", "givenName", Assertions.FIELD, "Alice") + "</saml:AttributeStatement>"));
        Element nameId = (Element) token.getElementsByTagNameNS(Assertions.SAML, "NameID").item(0);
        // Separate key ids keep each EncryptedData's RetrievalMethod pointing at its own
        // EncryptedKey; the NameID uses 128 bits and the attribute 256.
        encrypt(nameId, "EncryptedID", 128, "key-id", PASSWORD);
        Element attribute = (Element) token.getElementsByTagNameNS(Assertions.SAML, "Attribute").item(0);
        encrypt(attribute, "EncryptedAttribute", 256, "key-attribute", PASSWORD);
        // parsed again, so that the namespace declarations stand in the signed document as in the text
        String text = text(signHmac(parse(text(token)), PASSWORD));
        // Shows the plaintext given name is no longer readable in the token.
        assertFalse(text.contains("Alice"));

        SecurityToken decrypted = service().deserializeToken(text, "saml20");
        assertEquals("alice", decrypted.getSubject().getName());
        assertEquals("Alice", decrypted.getAttribute("givenName").getValue());
        // Serialisation returns the received encrypted text, not the decrypted content.
        assertEquals(text, decrypted.serializeAsText());

        SimpleConfiguration testMode = configuration();
        testMode.setTestMode(true);
        testMode.setTestTokenConfigFile("<TestTokens/>");
        // With the wrong password and test mode, the signature is not checked and decryption does
        // not throw. The encrypted subject name and attribute simply read as null.
        SecurityToken encrypted = service(testMode, "wrong").deserializeToken(text, "saml20");
        assertNull(encrypted.getSubject().getName());
        assertNull(encrypted.getAttribute("givenName"));
    }

    @Test
    public void defaultAuthCallbackHandsOutCopies() {
        char[] password = "secret".toCharArray();
        DefaultAuthCallback callback = new DefaultAuthCallback("user", "realm", password);
        // getPassword hands out a copy, so changing it leaves the stored password unchanged.
        callback.getPassword()[0] = 'X';
        assertArrayEquals("secret".toCharArray(), callback.getPassword());
        callback.clear();
        assertArrayEquals(new char[6], callback.getPassword());
        // clear zeroes the caller's original array as well and resets the username to null.
        assertArrayEquals(new char[6], password);
        assertNull(callback.getUsername());
        assertFalse(callback.loginFailed());
    }
}
