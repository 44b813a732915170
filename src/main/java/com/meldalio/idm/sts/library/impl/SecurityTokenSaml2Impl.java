/*
 * Parses a SAML 2.0 assertion, given as Base64 text, XML text or a DOM element, into the token
 * fields held by the superclass. It can serialize the token again and check its XML signature.
 * Both constructors parse into a fresh document and call parse, which checks the root, deep-clones
 * it, decrypts encrypted IDs and attributes in the clone, then reads issuer, subject, conditions,
 * authentication statements and attributes from that clone. Decryption uses session keys unwrapped
 * with a key derived from the authentication callback's password. The undecrypted element is kept
 * for serialization and for the signature check, which accepts HMAC-SHA1 with a key from the same
 * password, or RSA-SHA1 with a configured or embedded certificate.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.ErrorCode;
import com.meldalio.idm.sts.library.Instance;
import com.meldalio.idm.sts.library.InstanceAttribute;
import com.meldalio.idm.sts.library.InstanceAuthDecision;
import com.meldalio.idm.sts.library.InvalidConfigurationException;
import com.meldalio.idm.sts.library.InvalidTokenEncodingException;
import com.meldalio.idm.sts.library.InvalidTokenException;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.STSRuntimeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Only the constructors fill an instance; afterwards the state is read by the getters and by
 * signature validation, and keysById is empty again.
 */
class SecurityTokenSaml2Impl extends SecurityTokenImpl {

    static {
        // Initializes the Apache XML Security library once at class load, before any XMLCipher or
        // XMLSignature in this class is created.
        Init.init();
    }

    /**
     * Format identifier returned by getFormat, taken from the SAML2 token type so both stay in
     * step.
     */
    public static final String TOKEN_TYPE =
            SecurityTokenServiceImpl.TokenType.SAML2TOKEN.getIdentifier();
    public static final int TOKEN_TYPE_LENGTH = TOKEN_TYPE.length();


    ///////////////////////////////////////////////////////////////////////////
    //
    //     XML SPECIFIC STRINGS
    //
    ///////////////////////////////////////////////////////////////////////////

    public static final String DECISION_PERMIT = "true";
    /**
     * Only these strings, compared after trimming, are accepted as authorization decision values
     * by decisionString2Boolean; any other value makes the token invalid.
     */
    public static final String DECISION_DENY = "false";


    /**
     * Attribute names are read with getAttribute, which returns an empty string rather than null
     * when the attribute is absent.
     */
    public static final String ATTRIBUTENAME_ASSERTION_TOKENID = "ID";
    public static final String ATTRIBUTENAME_ASSERTION_ISSUEINSTANT = "IssueInstant";

    public static final String ATTRIBUTENAME_CONDITIONS_NOTBEFORE = "NotBefore";
    public static final String ATTRIBUTENAME_CONDITIONS_NOTONORAFTER = "NotOnOrAfter";

    public static final String ATTRIBUTENAME_AUTHNSTATEMENT_AUTHNINSTANT = "AuthnInstant";

    public static final String ATTRIBUTENAME_SUBJECTCONFIRMATION_METHOD = "Method";
    public static final String ATTRIBUTENAME_NAMEID_NAMEQUALIFIER = "NameQualifier";
    public static final String ATTRIBUTENAME_NAMEID_FORMAT = "Format";
    public static final String ATTRIBUTENAME_ATTRIBUTE_NAME = "Name";
    public static final String ATTRIBUTENAME_ATTRIBUTE_NAMEFORMAT = "NameFormat";
    public static final String ATTRIBUTENAME_ATTRIBUTE_INSTANCE = "Instance";
    public static final String ATTRIBUTENAME_ATTRIBUTE_INSTANCETYPE = "InstanceType";

    /**
     * Also compared in referencesAssertion, so an EncryptedKey Id that equals the assertion ID
     * makes the signature reference ambiguous.
     */
    public static final String ATTRIBUTENAME_ENCRYPTEDKEY_ID = "Id";

    public static final String ATTRIBUTENAME_ENCRYPTIONMETHOD_ALGORITHM = "Algorithm";

    /**
     * Also used for the URI attribute of a RetrievalMethod in getKeyId.
     */
    public static final String ATTRIBUTENAME_CIPHERREFERENCE_URI = "URI";


    /**
     * Element names are matched as local names together with a namespace URI, so any prefix used
     * in the token works.
     */
    public static final String ELEMENTNAME_ASSERTION = "Assertion";
    public static final String ELEMENTNAME_ISSUER = "Issuer";
    public static final String ELEMENTNAME_CONDITIONS = "Conditions";
    public static final String ELEMENTNAME_SUBJECT = "Subject";
    public static final String ELEMENTNAME_SUBJECTCONFIRMATION = "SubjectConfirmation";
    public static final String ELEMENTNAME_AUDIENCERESTRICTION = "AudienceRestriction";
    public static final String ELEMENTNAME_AUDIENCE = "Audience";
    public static final String ELEMENTNAME_AUTHNSTATEMENT = "AuthnStatement";
    public static final String ELEMENTNAME_AUTHNCONTEXT = "AuthnContext";
    public static final String ELEMENTNAME_AUTHNCONTEXTCLASSREF = "AuthnContextClassRef";
    public static final String ELEMENTNAME_NAMEID = "NameID";
    public static final String ELEMENTNAME_ATTRIBUTESTATEMENT = "AttributeStatement";
    public static final String ELEMENTNAME_ATTRIBUTE = "Attribute";
    public static final String ELEMENTNAME_ATTRIBUTEVALUE = "AttributeValue";
    public static final String ELEMENTNAME_ENCRYPTEDDATA = "EncryptedData";
    public static final String ELEMENTNAME_KEYINFO = "KeyInfo";

    /**
     * XML Signature namespace; KeyInfo, RetrievalMethod and Signature are looked up in it, while
     * the encryption elements use the XML Encryption namespace written inline.
     */
    public static final String NAMESPACE_DSIG = "http://www.w3.org/2000/09/xmldsig#";

    public static final String ELEMENTNAME_RETRIEVALMETHOD = "RetrievalMethod";
    public static final String ELEMENTNAME_ENCRYPTEDKEY = "EncryptedKey";
    public static final String ELEMENTNAME_ENCRYPTEDID = "EncryptedID";
    public static final String ELEMENTNAME_ENCRYPTEDATTRIBUTE = "EncryptedAttribute";

    public static final String ELEMENTNAME_ENCRYPTIONMETHOD = "EncryptionMethod";
    public static final String ELEMENTNAME_CIPHERREFERENCE = "CipherReference";
    public static final String ELEMENTNAME_CIPHERDATA = "CipherData";

    public static final String ELEMENTNAME_SIGNATURE = "Signature";


    /**
     * Maps an AES key size in bits to the key-wrap URI expected on an EncryptedKey and the
     * matching block-cipher URI. decryptKey picks the entry by key-wrap URI and uses its size to
     * cut the derived key-encryption key.
     */
    public enum EncryptionAlgorithmData {

        AES_128(
                128,
                "http://www.w3.org/2001/04/xmlenc#kw-aes128",
                "http://www.w3.org/2001/04/xmlenc#aes128-cbc"
        ),

        AES_192(
                192,
                "http://www.w3.org/2001/04/xmlenc#kw-aes192",
                "http://www.w3.org/2001/04/xmlenc#aes192-cbc"
        ),

        AES_256(
                256,
                "http://www.w3.org/2001/04/xmlenc#kw-aes256",
                "http://www.w3.org/2001/04/xmlenc#aes256-cbc"
        );


        private int keySize;
        private String keyWrapAlgorithmUri;
        private String encryptionAlgorithmUri;

        EncryptionAlgorithmData(
                int keySize,
                String keyWrapAlgorithmUri,
                String encryptionAlgorithmUri
        ) {
            this.keySize = keySize;
            this.keyWrapAlgorithmUri = keyWrapAlgorithmUri;
            this.encryptionAlgorithmUri = encryptionAlgorithmUri;
        }


        public int getKeySize() {
            return keySize;
        }


        public String getKeyWrapAlgorithmUri() {
            return keyWrapAlgorithmUri;
        }


        public String getEncryptionAlgorithmUri() {
            return encryptionAlgorithmUri;
        }


        /**
         * Linear search over the three constants; returns null for any size other than 128, 192 or
         * 256.
         */
        public static EncryptionAlgorithmData getBySize(int keySize) {
            EncryptionAlgorithmData enumValue = null;
            for (EncryptionAlgorithmData currentEnumValue : EncryptionAlgorithmData.values()) {
                if (currentEnumValue.getKeySize() == keySize) {
                    enumValue = currentEnumValue;
                    break;
                }
            }
            return enumValue;
        }


        /**
         * Returns null for an unknown URI and for null, since equals on a constant URI never
         * matches null; getEncryptionAlgorithmData turns that null into an InvalidTokenException.
         */
        public static EncryptionAlgorithmData getByKeywrapAlgorithmUri(String algorithmUri) {
            EncryptionAlgorithmData enumValue = null;
            for (EncryptionAlgorithmData currentEnumValue : EncryptionAlgorithmData.values()) {
                if (currentEnumValue.getKeyWrapAlgorithmUri().equals(algorithmUri)) {
                    enumValue = currentEnumValue;
                    break;
                }
            }
            return enumValue;
        }

    }


    /**
     * NameFormat values that decide whether an Attribute element is read as an authorization
     * decision (feature) or as a plain attribute (field); any other NameFormat invalidates the
     * token.
     */
    public static final String NAMEFORMAT_FEATURE = "urn:com:telekom:idm:1.0:attrname-format:feature";
    public static final String NAMEFORMAT_FIELD = "urn:com:telekom:idm:1.0:attrname-format:field";

    /**
     * Hash used by generateAppKey to turn the shared secret into an AES key-encryption key; the
     * HMAC signature key uses SHA-1 separately.
     */
    public static final String SHARED_SECRET_HASH_ALGORITHM = "SHA-256";


    //
    //////////////////////////////////////////////////////////////////////////////


    private static Logger logger =
            Logger.getLogger(SecurityTokenSaml2Impl.class.getCanonicalName());





    //
    //////////////////////////////////////////////////////////////////////////////


    private Date authnInstant;
    /**
     * Root of the token as parsed, still encrypted and with its signature, and root element of its
     * own document. Serialization and signature checks work on it, while the fields were read from
     * a decrypted clone.
     */
    private Element originalDomElement;

    /**
     * Session keys unwrapped by readKeys, keyed by EncryptedKey Id or "NOID"; a value is null when
     * unwrapping failed. The map is filled and cleared within decryptToken.
     */
    private Map<String, Key> keysById = new HashMap<String, Key>();
    /**
     * Set by parse when the original assertion has a direct ds:Signature child; it gates
     * validateSignature and isSignatureValidatable.
     */
    private boolean tokenIsSigned = false;

    //
    //////////////////////////////////////////////////////////////////////////////


    public SecurityTokenSaml2Impl(
            SecurityTokenServiceImpl securityTokenServiceImpl,
            String tokenText,
            SecurityTokenServiceImpl.TokenEncoding encoding
    )
            throws InvalidTokenException {
        super(securityTokenServiceImpl);

        final String method = "SecurityTokenSaml2Impl() : ";
        logger.fine(method + "Start");
        try {
            Document tokenDoc;
            // Either branch parses into a new document, so the stored element is always the root
            // of that document.
            switch (encoding) {
                case TEXT_BASE64:
                    // The MIME decoder ignores line breaks and other characters outside the Base64
                    // alphabet, so text wrapped by serializeAsText with TEXT_BASE64 decodes back.
                    Base64.Decoder base64dec = Base64.getMimeDecoder();
                    byte[] tokenBytes = base64dec.decode(tokenText);
                    tokenDoc = W3cDomHelpers.parseByteArray(tokenBytes);
                    break;
                case TEXT_XML:
                    tokenDoc = W3cDomHelpers.parseString(tokenText);
                    break;
                // Any other encoding is an internal error, not a token error; this
                // STSRuntimeException is caught below and passed on unchanged by
                // translateParseException.
                default:
                    String msg = "invalid encoding: " + encoding;
                    logger.warning(method + msg);
                    throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
            }
            // parse checks the root element, so well-formed XML that is not a SAML assertion fails
            // with NOT_VALID_TOKEN.
            Element rootElement = tokenDoc.getDocumentElement();
            parse(rootElement);

        } catch (Exception e) {
            // translateParseException always throws, so reaching the End log means parse
            // completed.
            translateParseException(e, method);
        }
        logger.fine(method + "End");
    }


    /**
     * Maps anything thrown while parsing: token and runtime errors pass through, XML syntax errors
     * (SAXException) and I/O errors become NOT_VALID_TOKEN, and all others, such as
     * ParserConfigurationException, become INTERNAL_ERROR runtime exceptions. It never returns
     * normally.
     */
    private void translateParseException(Exception exp, String method)
            throws InvalidTokenException {
        if (exp instanceof InvalidTokenException) {
            throw (InvalidTokenException) exp;
        } else if (exp instanceof STSRuntimeException) {
            throw (STSRuntimeException) exp;
        } else if (exp instanceof SAXException) {
            logger.log(Level.WARNING, method + "SAXException while parsing text token", exp);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, exp);
        } else if (exp instanceof IOException) {
            logger.log(Level.WARNING, method + "IOException while parsing text token", exp);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, exp);
        } else {
            logger.log(Level.WARNING, method + "Exception while parsing text token", exp);
            throw new STSRuntimeException(
                    ErrorCode.INTERNAL_ERROR.getErrorcode(), exp.getClass().getCanonicalName() + ": " + exp.getMessage()
            );
        }
    }


    public SecurityTokenSaml2Impl(SecurityTokenServiceImpl securityTokenServiceImpl, Element tokenElement)
            throws InvalidTokenException {
        super(securityTokenServiceImpl);

        final String method = "SecurityTokenSaml2Impl() : ";
        logger.fine(method + "Start");
        try {
            // create a copy of the token element and parse the copied element in order not to change the
            // passed element (the DOM tree), because we also store the original token element
            String tokenText = W3cDomHelpers.toString(tokenElement);
            // Reparsing also makes the stored element the root of a new document, which
            // referencesAssertion needs for a signature reference with an empty URI.
            Document tokenDoc = W3cDomHelpers.parseString(tokenText);
            Element rootElement = tokenDoc.getDocumentElement();
            parse(rootElement);

        } catch (Exception e) {
            translateParseException(e, method);
        }
        logger.fine(method + "End");
    }


    private void parse(Element tokenElement)
            throws InvalidTokenException, ParserConfigurationException {
        final String method = "parse() : ";
        logger.fine(method + "Start");
        // The local name is taken from the qualified name by dropping everything up to the first
        // colon, e.g. "saml2:Assertion" gives "Assertion"; the namespace URI is checked separately
        // below.
        String tokenNodeName = tokenElement.getNodeName();

        // remove namespace prefix
        if (tokenNodeName.contains(":")) {
            int separatorIndex = tokenNodeName.indexOf(':');
            tokenNodeName = tokenNodeName.substring(separatorIndex + 1);
        }

        String tokenNamespace = tokenElement.getNamespaceURI();
        if (
                !ELEMENTNAME_ASSERTION.equals(tokenNodeName)
                        || !ImplConstants.NAMESPACE_SAML.equals(tokenNamespace)
                ) {
            logger.warning(method
                    + "the root element of the token is invalid. "
                    + "element name: " + tokenNodeName
                    + ",namespace: " + tokenNamespace
            );
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN);
        }

        // Decryption replaces nodes, so it runs on a deep clone; tokenElement keeps the encrypted
        // form that serialization returns and that the signature was computed over.
        Element decryptedToken = (Element) tokenElement.cloneNode(true);
        decryptToken(decryptedToken);

        // Runs first so tokenId is set for the error messages of later steps; issuer read here is
        // later needed by validateCertificate.
        initBasicInformation(decryptedToken);

        Element elementSubject = W3cDomHelpers.getSingleChildElement(decryptedToken, ELEMENTNAME_SUBJECT, ImplConstants.NAMESPACE_SAML);
        initSubject(elementSubject);
        Element elementConditions = W3cDomHelpers.getSingleChildElement(decryptedToken, ELEMENTNAME_CONDITIONS, ImplConstants.NAMESPACE_SAML);
        initConditions(elementConditions);

        List<Element> elementsAuthnStatement = W3cDomHelpers.getChildrenElements(decryptedToken, ELEMENTNAME_AUTHNSTATEMENT, ImplConstants.NAMESPACE_SAML);
        // Must run before initAttributes, because authorization decisions copy authnInstant, which
        // is set here from the first AuthnStatement.
        initAuthnStatements(elementsAuthnStatement);

        List<Element> elementAttribStatementList = W3cDomHelpers.getChildrenElements(decryptedToken, ELEMENTNAME_ATTRIBUTESTATEMENT, ImplConstants.NAMESPACE_SAML);
        initAttributes(elementAttribStatementList);


        // check whether token is signed (the next line doesn't know about the decrypted token
        // therefore we pass the original token)
        Element elementSignature = W3cDomHelpers.getSingleChildElement(tokenElement, ELEMENTNAME_SIGNATURE, SecurityTokenSaml2Impl.NAMESPACE_DSIG);
        // Only a Signature that is a direct child of the assertion counts; a signature placed
        // elsewhere leaves the token treated as unsigned.
        tokenIsSigned = (elementSignature != null);

        originalDomElement = tokenElement;


        logger.fine(method + "End");
    }


    ///////////////////////////////////////////////////////////////////////////
    //  DECRYPT TOKEN : Start
    ///////////////////////////////////////////////////////////////////////////


    private void decryptToken(Element tokenElement)
            throws InvalidTokenException, ParserConfigurationException {

        // The builder only creates the empty temporary documents into which decryptElement imports
        // each EncryptedData.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.
                newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();

        // Keys are unwrapped first, from every EncryptedKey anywhere in the assertion, so
        // decryptElement can look them up by the RetrievalMethod reference.
        readKeys(tokenElement);

        // Only EncryptedID directly under Subject and EncryptedAttribute directly under an
        // AttributeStatement are decrypted; other encrypted parts stay as they are.
        List<Element> subjectStmtList = W3cDomHelpers.getChildrenElements(
                tokenElement, ELEMENTNAME_SUBJECT, ImplConstants.NAMESPACE_SAML
        );
        decryptChildElements(
                docBuilder, subjectStmtList, ELEMENTNAME_ENCRYPTEDID, ImplConstants.NAMESPACE_SAML
        );

        List<Element> attribStmtList = W3cDomHelpers.getChildrenElements(
                tokenElement, ELEMENTNAME_ATTRIBUTESTATEMENT, ImplConstants.NAMESPACE_SAML
        );
        decryptChildElements(
                docBuilder, attribStmtList, ELEMENTNAME_ENCRYPTEDATTRIBUTE, ImplConstants.NAMESPACE_SAML
        );

        // The session keys are dropped once decryption is done, so they are not kept in the token
        // object.
        keysById.clear();
    }


    // Precondition:
    //
    //      for each key there isn't another key referenced similar by the same Id

    private void readKeys(Element tokenElement)
            throws InvalidTokenException {
        final String method = "readKeys() : ";
        logger.fine(method + "Start");

        // getElementsByTagNameNS searches all descendants in document order, not only direct
        // children.
        NodeList encryptedKeys =
                tokenElement.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", SecurityTokenSaml2Impl.ELEMENTNAME_ENCRYPTEDKEY);
        if (encryptedKeys != null) {
            int count = encryptedKeys.getLength();
            for (int index = 0; index < count; index++) {
                Element elementEncryptedKey = (Element)encryptedKeys.item(index);
                String keyId;
                if (elementEncryptedKey.hasAttribute(SecurityTokenSaml2Impl.ATTRIBUTENAME_ENCRYPTEDKEY_ID)) {
                    keyId = elementEncryptedKey.getAttribute(SecurityTokenSaml2Impl.ATTRIBUTENAME_ENCRYPTEDKEY_ID);
                } else {
                    // Keys without an Id share this placeholder, so with several such keys the
                    // later one replaces the earlier; a RetrievalMethod URI of "#NOID" would also
                    // select it.
                    keyId = "NOID";
                }
                Key sessionKey = decryptKey(elementEncryptedKey);
                // A null key from a failed unwrap is still stored, so it counts toward the map
                // size that getKey checks.
                keysById.put(keyId, sessionKey);
            }
        }

        logger.fine(method + "End");
    }


    /**
     * Derives the key-encryption key from the password with generateAppKey and unwraps the session
     * key with the algorithm named by the EncryptionMethod. Returns null when XML Security reports
     * an encryption error, and throws for a missing or unknown algorithm.
     */
    private Key decryptKey(Element elementEncryptedKey)
            throws InvalidTokenException {
        final String method = "decryptKey() : ";
        logger.fine(method + "Start");

        Key sessionKey = null;
        try {
            EncryptionAlgorithmData algorithmData = getEncryptionAlgorithmData(elementEncryptedKey);
            // The shared secret is the authentication callback's password, converted below to
            // UTF-8 bytes.
            String sharedSecret = String.valueOf(super.getAuthCallback().getPassword());
            Key appKey = generateAppKey(sharedSecret.getBytes("utf8"), algorithmData);

            XMLCipher xmlCipherKey = XMLCipher.getInstance();
            xmlCipherKey.init(XMLCipher.UNWRAP_MODE, appKey);
            xmlCipherKey.setKEK(appKey);
            EncryptedKey sessionkeyEncrypted = xmlCipherKey.loadEncryptedKey(elementEncryptedKey);
            sessionKey = xmlCipherKey.decryptKey(sessionkeyEncrypted, algorithmData.getKeyWrapAlgorithmUri());

        } catch (XMLEncryptionException e) {
            logger.fine(method
                            + "could not decrypt session key "
                            + "(This may may mean that the library is used as sts client "
                            + "where decryption of the token isn't required):"
                            + e.getClass().getSimpleName() + " - " + e.getMessage()
            );
            // A null session key makes decryptElement leave the matching encrypted elements
            // untouched, so parsing can go on without the secret.
            sessionKey = null;
        } catch(Exception e) {
            // Anything other than an XML encryption failure, such as the InvalidTokenException for
            // an unknown algorithm, is rethrown or wrapped by translateXMLException.
            translateXMLException(e, method);
        }

        logger.fine(method + "End");
        return sessionKey;
    }


    private void decryptChildElements(
                            DocumentBuilder docBuilder, List<Element> elementList,
                            String childName, String childNamespace
    ) throws InvalidTokenException {
        // For each parent, finds its direct children with the given name and namespace and
        // decrypts each in place; a null list is skipped.
        if (elementList != null) {
            for (Element parent : elementList) {
                List<Element> childList = W3cDomHelpers.getChildrenElements(
                        parent, childName, childNamespace
                );
                decryptElements(docBuilder, childList);
            }
        }
    }


    private void decryptElements(DocumentBuilder docBuilder, List<Element> elements)
            throws InvalidTokenException {
        if (elements != null) {
            for (Element element : elements) {
                decryptElement(docBuilder, element);
            }
        }
    }


    private void decryptElement(DocumentBuilder docBuilder, Element encryptedElement)
            throws InvalidTokenException {
        final String method = "decryptElement() : ";
        logger.fine(method + "Start");

        // The wrapper element must hold an xenc:EncryptedData child; a missing one invalidates the
        // token even when no key is available.
        Element elementEncryptedData = W3cDomHelpers.getSingleChildElement(
                encryptedElement, ELEMENTNAME_ENCRYPTEDDATA, "http://www.w3.org/2001/04/xmlenc#"
        );
        throwInvalidTokenExceptionIfNull(elementEncryptedData, ELEMENTNAME_ENCRYPTEDDATA);

        try {
            // Without a key for this data the element stays encrypted and nothing else changes.
            Key sessionKey = getKey(elementEncryptedData);
            if (sessionKey != null) {
                // EncryptedData is decrypted in a standalone document, so doFinal can replace it
                // there with its plaintext without touching the token tree.
                Document tempDoc = docBuilder.newDocument();
                Element tempEncryptedData = (Element)tempDoc.importNode(elementEncryptedData, true);
                tempDoc.appendChild(tempEncryptedData);

                XMLCipher xmlCipherData = XMLCipher.getInstance();
                xmlCipherData.init(XMLCipher.DECRYPT_MODE, sessionKey);
                xmlCipherData.doFinal(tempDoc, tempEncryptedData);

                // replace the encrypted element in the token by its decrypted content
                Document tokenDocument = encryptedElement.getOwnerDocument();
                // After doFinal the temporary document's first child is the decrypted content,
                // cast to an element such as a NameID or Attribute. It replaces the whole wrapper,
                // e.g. an EncryptedID becomes a NameID under Subject.
                Element decryptedElement = (Element)tempDoc.getFirstChild();
                decryptedElement = (Element)tokenDocument.importNode(decryptedElement, true);
                encryptedElement.getParentNode().replaceChild(decryptedElement, encryptedElement);
            }

        } catch (XMLEncryptionException e) {
            logger.fine(method
                            + "could not decrypt element <"
                            + encryptedElement.getNodeName() + ">"
                            + " (This may may mean that the library is used as sts client "
                            + "where decryption of the token isn't required):"
                            + e.getClass().getSimpleName() + " - " + e.getMessage()
            );
        }
        catch (Exception e) {
            translateXMLException(e, method);
        }
        logger.fine(method + "End");
    }


    /**
     * Like translateParseException, but for decryption: token and runtime errors pass through, and
     * every other exception becomes an INTERNAL_ERROR runtime exception, with a specific message
     * for a failed UTF-8 conversion of the shared secret. It never returns normally.
     */
    private void translateXMLException(Exception exp, String method)
            throws InvalidTokenException {
        if (exp instanceof InvalidTokenException) {
            throw (InvalidTokenException) exp;
        } else if (exp instanceof STSRuntimeException) {
            throw (STSRuntimeException) exp;
        } else if (exp instanceof UnsupportedEncodingException) {
            logger.log(
                    Level.WARNING,
                    method + "UnsupportedEncodingException caught while getting bytes "
                            + "from shared secret",
                    exp
            );
            throw new STSRuntimeException(
                    ErrorCode.INTERNAL_ERROR.getErrorcode(), "UnsupportedEncodingException: " + exp.getMessage()
            );
        } else {
            logger.log(Level.WARNING, method + "Exception caught while handling xml token", exp);
            throw new STSRuntimeException(
                    ErrorCode.INTERNAL_ERROR.getErrorcode(), exp.getClass().getCanonicalName() + " : " + exp.getMessage()
            );
        }
    }

    /**
     * With an explicit reference the key is looked up by Id, which gives null for an unknown Id.
     * Without a reference a key is used only when exactly one EncryptedKey was stored, e.g. two
     * keys and no RetrievalMethod give null and the element stays encrypted.
     */
    private Key getKey(Element elementEncryptedData)
            throws InvalidTokenException {
        Key sessionKey = null;
        String keyId = getKeyId(elementEncryptedData);
        if (keyId != null) {
            sessionKey = keysById.get(keyId);
        } else if (keysById.size() == 1) {
            // The loop runs once and picks the single value.
            for (Key key : keysById.values()) {
                sessionKey = key;
            }
        }
        return sessionKey;
    }


    /**
     * Returns null when there is no KeyInfo or no RetrievalMethod; that is the "implicit key" case
     * handled by getKey. A RetrievalMethod without URI, or with an empty one, is a malformed token.
     */
    private String getKeyId(Element elementEncryptedData)
            throws InvalidTokenException {
        final String method = "getKeyId() : ";
        String keyId = null;

        Element elementKeyInfo = W3cDomHelpers.getSingleChildElement(
                elementEncryptedData, SecurityTokenSaml2Impl.ELEMENTNAME_KEYINFO,
                SecurityTokenSaml2Impl.NAMESPACE_DSIG
        );
        if (elementKeyInfo == null) {
            return null;
        }

        Element elementRetrievalMethod = W3cDomHelpers.getSingleChildElement(
                elementKeyInfo, SecurityTokenSaml2Impl.ELEMENTNAME_RETRIEVALMETHOD, SecurityTokenSaml2Impl.NAMESPACE_DSIG
        );
        if (elementRetrievalMethod == null) {
            return null;
        }

        if (elementRetrievalMethod.getAttribute(ATTRIBUTENAME_CIPHERREFERENCE_URI).isEmpty()) {
            String msg =
                    "invalid retrieval method found in the token: attribute \"URI\" is missing or empty";
            logger.warning(method + msg);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, msg);
        }

        // strip the leading '#' of the local reference
        keyId = elementRetrievalMethod.getAttribute(ATTRIBUTENAME_CIPHERREFERENCE_URI).substring(1);
        // For URI "#key1" this returns "key1", which must equal an EncryptedKey Id stored by
        // readKeys to find a key.
        return keyId;
    }


    /**
     * Reads the Algorithm of the EncryptedKey's EncryptionMethod child and maps it to AES key-wrap
     * data; a missing EncryptionMethod or a URI not among the three AES key-wrap URIs invalidates
     * the token.
     */
    private EncryptionAlgorithmData getEncryptionAlgorithmData(Element elementEncryptedKey)
            throws InvalidTokenException {
        final String method = "getkeyLength() : ";
        logger.fine(method + "Start");

        Element encMethod = W3cDomHelpers.getSingleChildElement(
                elementEncryptedKey, SecurityTokenSaml2Impl.ELEMENTNAME_ENCRYPTIONMETHOD, "http://www.w3.org/2001/04/xmlenc#"
        );
        throwInvalidTokenExceptionIfNull(encMethod, SecurityTokenSaml2Impl.ELEMENTNAME_ENCRYPTIONMETHOD);

        String algorithm = encMethod.getAttribute(ATTRIBUTENAME_ENCRYPTIONMETHOD_ALGORITHM);
        EncryptionAlgorithmData algorithmData = EncryptionAlgorithmData.getByKeywrapAlgorithmUri(algorithm);
        if (algorithmData == null) {
            String msg =
                    "token uses unknown encryption algorithm: " + algorithm;
            logger.warning(method + msg);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, msg);
        }

        logger.fine(method + "End");
        return algorithmData;
    }


    /**
     * The key-encryption key is the first keySize/8 bytes of the SHA-256 hash of the secret: 16
     * bytes for AES-128, 24 for AES-192 and all 32 for AES-256, so the 32-byte hash is always long
     * enough.
     */
    private static Key generateAppKey(
            byte[] sharedSecret, EncryptionAlgorithmData algorithmData
    ) throws InvalidTokenException {
        try {
            MessageDigest shaDigest = MessageDigest.getInstance(SHARED_SECRET_HASH_ALGORITHM);
            byte[] hash = shaDigest.digest(sharedSecret);
            byte[] keyData = new byte[algorithmData.getKeySize() / 8];
            System.arraycopy(hash, 0, keyData, 0, keyData.length);
            SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
            return keySpec;

        } catch (NoSuchAlgorithmException e) {
            logger.log(
                    Level.WARNING,
                    "NoSuchAlgorithmException: " + SHARED_SECRET_HASH_ALGORITHM, e
            );
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, "unsupported algorithm used in token: " + SHARED_SECRET_HASH_ALGORITHM);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  DECRYPT TOKEN : End
    ///////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    //  PARSE BASIC INFORMATION : Start
    ///////////////////////////////////////////////////////////////////////////


    private void initBasicInformation(Element tokenElement)
            throws InvalidTokenException {
        final String method = "initBasicInformation() : ";

        logger.fine(method + "Start");

        // ID, Issuer and IssueInstant are required, and each string is trimmed by
        // checkStringValue.
        tokenId = tokenElement.getAttribute(ATTRIBUTENAME_ASSERTION_TOKENID);
        tokenId = checkStringValue(tokenId, ATTRIBUTENAME_ASSERTION_TOKENID);

        issuer = W3cDomHelpers.getSingleChildElementText(
                tokenElement, ELEMENTNAME_ISSUER, ImplConstants.NAMESPACE_SAML
        );
        issuer = checkStringValue(issuer, ELEMENTNAME_ISSUER);

        String issueInstantString = tokenElement.getAttribute(ATTRIBUTENAME_ASSERTION_ISSUEINSTANT);
        // A null result from parseDatetime invalidates the token through the check below.
        issueInstant = W3cDomHelpers.parseDatetime(issueInstantString);
        throwInvalidTokenExceptionIfNull(issueInstant, ATTRIBUTENAME_ASSERTION_ISSUEINSTANT);

        logger.fine(method + "End");
    }


    private void initAuthnStatements(List<Element> xmlElementAuthnList)
            throws InvalidTokenException {
        final String method = "initAuthnStatement() : ";
        logger.fine(method + "Start");

        List<String> authMethodList = new ArrayList<String>();
        if ((xmlElementAuthnList == null) || xmlElementAuthnList.isEmpty()) {
            // no AuthnStatement present
        } else {
            for (Element xmlElementAuthn : xmlElementAuthnList) {
                // authnInstant comes from the first AuthnStatement only; later statements add
                // their authentication method, but their AuthnInstant is not read.
                if (authnInstant == null) {
                    String stringAuthnInstant =
                            xmlElementAuthn.getAttribute(ATTRIBUTENAME_AUTHNSTATEMENT_AUTHNINSTANT);
                    authnInstant = W3cDomHelpers.parseDatetime(stringAuthnInstant);
                    throwInvalidTokenExceptionIfNull(authnInstant, ATTRIBUTENAME_AUTHNSTATEMENT_AUTHNINSTANT);
                }

                // Each statement must yield an AuthnContextClassRef text, which becomes one entry
                // of authMethods in statement order.
                Element elementAuthnContext =
                        W3cDomHelpers.getSingleChildElement(xmlElementAuthn, ELEMENTNAME_AUTHNCONTEXT, ImplConstants.NAMESPACE_SAML);

                String authMethod = W3cDomHelpers.getSingleChildElementText(
                        elementAuthnContext, ELEMENTNAME_AUTHNCONTEXTCLASSREF, ImplConstants.NAMESPACE_SAML
                );
                authMethod = checkStringValue(authMethod, ELEMENTNAME_AUTHNCONTEXTCLASSREF);
                authMethodList.add(authMethod);
            }
        }

        // With no AuthnStatement, authMethods becomes an empty array rather than null, and
        // authnInstant stays null.
        this.authMethods = authMethodList.toArray(new String[0]);

        logger.fine(method + "End");
    }


    private void initConditions(Element xmlElementConditions)
            throws InvalidTokenException {
        final String method = "initAuthnStatement() : ";
        logger.fine(method + "Start");

        // Conditions is mandatory, and so are an Audience text and both validity bounds; the time
        // window itself is not compared with the current time here.
        throwInvalidTokenExceptionIfNull(xmlElementConditions, ELEMENTNAME_CONDITIONS);

        Element elementAudienceRestriction =
                W3cDomHelpers.getSingleChildElement(xmlElementConditions, ELEMENTNAME_AUDIENCERESTRICTION, ImplConstants.NAMESPACE_SAML);
        audience = W3cDomHelpers.getSingleChildElementText(
                elementAudienceRestriction, ELEMENTNAME_AUDIENCE, ImplConstants.NAMESPACE_SAML
        );
        audience = checkStringValue(audience, ELEMENTNAME_AUDIENCE);

        String stringNotBefore = xmlElementConditions.getAttribute(ATTRIBUTENAME_CONDITIONS_NOTBEFORE);
        notBefore = W3cDomHelpers.parseDatetime(stringNotBefore);
        throwInvalidTokenExceptionIfNull(notBefore, ATTRIBUTENAME_CONDITIONS_NOTBEFORE);

        String stringNotOnOrAfter = xmlElementConditions.getAttribute(ATTRIBUTENAME_CONDITIONS_NOTONORAFTER);
        notOnOrAfter = W3cDomHelpers.parseDatetime(stringNotOnOrAfter);
        throwInvalidTokenExceptionIfNull(notOnOrAfter, ATTRIBUTENAME_CONDITIONS_NOTONORAFTER);

        logger.fine(method + "End");
    }


    private void initSubject(Element xmlElementSubject)
            throws InvalidTokenException {
        final String method = "initSubject() : ";
        logger.fine(method + "Start");

        // Subject and its SubjectConfirmation are required, and so is the confirmation Method.
        throwInvalidTokenExceptionIfNull(xmlElementSubject, ELEMENTNAME_SUBJECT);

        SubjectImpl subjectImpl = new SubjectImpl();

        Element elementSubjectConfirmation = W3cDomHelpers.getSingleChildElement(
                xmlElementSubject, ELEMENTNAME_SUBJECTCONFIRMATION, ImplConstants.NAMESPACE_SAML
        );
        throwInvalidTokenExceptionIfNull(elementSubjectConfirmation, ELEMENTNAME_SUBJECTCONFIRMATION);

        String confirmation = elementSubjectConfirmation.getAttribute(ATTRIBUTENAME_SUBJECTCONFIRMATION_METHOD);
        confirmation = checkStringValue(confirmation, ELEMENTNAME_SUBJECTCONFIRMATION);
        subjectImpl.setConfirmation(confirmation);

        Element xmlElementNameId = W3cDomHelpers.getSingleChildElement(xmlElementSubject, ELEMENTNAME_NAMEID, ImplConstants.NAMESPACE_SAML);
        // NameID is optional, for example when an EncryptedID could not be decrypted; when it is
        // present, its Format, text and NameQualifier all go through checkStringValue.
        if (xmlElementNameId != null) {
            String format = xmlElementNameId.getAttribute(ATTRIBUTENAME_NAMEID_FORMAT);
            format = checkStringValue(format, ELEMENTNAME_SUBJECT + "." + ELEMENTNAME_NAMEID + "." + ATTRIBUTENAME_NAMEID_FORMAT);
            subjectImpl.setFormat(format);

            String name = xmlElementNameId.getTextContent();
            name = checkStringValue(name, ELEMENTNAME_SUBJECT + "." + ELEMENTNAME_NAMEID + ".Name");
            subjectImpl.setName(name);

            String realm = xmlElementNameId.getAttribute(ATTRIBUTENAME_NAMEID_NAMEQUALIFIER);
            realm = checkStringValue(realm, ELEMENTNAME_SUBJECT + "." + ELEMENTNAME_NAMEID + "." + ATTRIBUTENAME_NAMEID_NAMEQUALIFIER);
            subjectImpl.setRealm(realm);
        }

        subject = subjectImpl;
        logger.fine(method + "End");
    }


    private void initAttributes(List<Element> xmlAttribStmtList)
            throws InvalidTokenException {
        final String method = "initAttributes() : ";
        logger.fine(method + "Start");

        // A null list leaves all attribute maps as they are; an AttributeStatement that still
        // holds only EncryptedAttribute children yields no Attribute elements and so adds no
        // entries.
        if (xmlAttribStmtList == null) {
            return;
        }

        for (Element xmlAttrStatement : xmlAttribStmtList) {
            List<Element> xmlAttributeList = W3cDomHelpers.getChildrenElements(
                    xmlAttrStatement, ELEMENTNAME_ATTRIBUTE, ImplConstants.NAMESPACE_SAML
            );
            for (Element xmlAttr : xmlAttributeList) {
                readAttributeElement(xmlAttr);
            }
        }

        logger.fine(method + "End");
    }


    private void readAttributeElement(Element xmlAttribElement) throws InvalidTokenException {
        final String method = "readAttributeElement() : ";
        logger.fine(method + "Start");

        String nameFormat = xmlAttribElement.getAttribute(ATTRIBUTENAME_ATTRIBUTE_NAMEFORMAT);
        // NameFormat must equal one of the two constants exactly, without trimming; an absent
        // NameFormat reads as "" and is rejected.
        boolean isAuthDecision = nameFormat.equals(NAMEFORMAT_FEATURE);
        boolean isAttribute = nameFormat.equals(NAMEFORMAT_FIELD);
        if (!(isAuthDecision || isAttribute)) {
            logger.warning(method + "Invalid name format specified for an attribute of the token: " + nameFormat);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN);
        }

        String name = xmlAttribElement.getAttribute(ATTRIBUTENAME_ATTRIBUTE_NAME);
        name = checkStringValue(name, ELEMENTNAME_ATTRIBUTE + "." + ATTRIBUTENAME_ATTRIBUTE_NAME);

        String value = W3cDomHelpers.getSingleChildElementText(
                xmlAttribElement, ELEMENTNAME_ATTRIBUTEVALUE, ImplConstants.NAMESPACE_SAML
        );
        value = checkStringValue(value, ELEMENTNAME_ATTRIBUTEVALUE);

        // Instance and InstanceType in the extension namespace attach the entry to an instance,
        // and that instance is registered again for each attribute that names it.
        boolean isInstance = isAttributeWithInstanceDeclaration(xmlAttribElement);
        if (isInstance) {
            String instanceId = xmlAttribElement.getAttributeNS(ImplConstants.NAMESPACE_IDM_SAML2_EXTENSION_TOKEN, ATTRIBUTENAME_ATTRIBUTE_INSTANCE);
            String instanceType = xmlAttribElement.getAttributeNS(ImplConstants.NAMESPACE_IDM_SAML2_EXTENSION_TOKEN, ATTRIBUTENAME_ATTRIBUTE_INSTANCETYPE);
            Instance instance = registerInstance(instanceId, instanceType);
            if (isAuthDecision) {
                registerInstanceAuthDecision(instance, name, value);
            } else if (isAttribute) {
                registerInstanceAttribute(instance, name, nameFormat, value);
            }
        } else {
            if (isAuthDecision) {
                registerAuthDecision(name, value);
            } else if (isAttribute) {
                registerAttribute(name, nameFormat, value);
            }
        }

        logger.fine(method + "End");
    }


    /**
     * Returns true only when both attributes are present and false when neither is; one without
     * the other invalidates the token, e.g. Instance alone logs InstanceType as missing.
     */
    private boolean isAttributeWithInstanceDeclaration(Element xmlAttribElement)
            throws InvalidTokenException {
        final String method = "isAttributeWithInstanceDeclaration() : ";
        logger.fine(method + "Start");

        boolean hasInstanceAttribute = xmlAttribElement.hasAttributeNS(
                ImplConstants.NAMESPACE_IDM_SAML2_EXTENSION_TOKEN, ATTRIBUTENAME_ATTRIBUTE_INSTANCE
        );
        boolean hasInstanceTypeAttribute = xmlAttribElement.hasAttributeNS(
                ImplConstants.NAMESPACE_IDM_SAML2_EXTENSION_TOKEN, ATTRIBUTENAME_ATTRIBUTE_INSTANCETYPE
        );

        // either both or none of the attributes must occur
        if (hasInstanceAttribute != hasInstanceTypeAttribute) {
            String attribMissing = ATTRIBUTENAME_ATTRIBUTE_INSTANCE;
            String attribDeclared = ATTRIBUTENAME_ATTRIBUTE_INSTANCETYPE;
            if (hasInstanceAttribute) {
                attribMissing = ATTRIBUTENAME_ATTRIBUTE_INSTANCETYPE;
                attribDeclared = ATTRIBUTENAME_ATTRIBUTE_INSTANCE;
            }
            logger.warning(
                    method + "Found attribute '" + attribDeclared + "' inside "
                            + "the element 'Attribute', but the attribute '" + attribMissing + "' is missing"
                            + " (only both or none of these attributes are allowed)"
            );
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN);
        }

        logger.fine(method + "End");
        return hasInstanceAttribute;
    }


    private void registerAttribute(String name, String nameFormat, String value) {
        AttributeImpl attribute = new AttributeImpl();
        attribute.setName(name);
        attribute.setNameFormat(nameFormat);
        attribute.setValue(value);
        // A later Attribute with the same name replaces the earlier one.
        attributesByName.put(name, attribute);
    }


    private void registerAuthDecision(String name, String value) throws InvalidTokenException {
        AuthDecisionImpl authDecision = new AuthDecisionImpl();
        // authnInstant was set by initAuthnStatements, which parse runs first; it is null when the
        // token has no AuthnStatement.
        authDecision.setAuthnInstant(authnInstant);
        authDecision.setFeature(name);
        authDecision.setDecision(decisionString2Boolean(value));
        authDecisionsByName.put(name, authDecision);
    }


    private void registerInstanceAuthDecision(Instance instance, String name, String value)
            throws InvalidTokenException {
        String inid = instance.getINID();
        InstanceAuthDecisionImpl authDecision = new InstanceAuthDecisionImpl();
        authDecision.setInstance(instance);
        authDecision.setFeature(name);
        authDecision.setDecision(decisionString2Boolean(value));
        authDecision.setAuthnInstant(authnInstant);

        // Decisions are grouped per INID and then keyed by feature name; the inner map is created
        // with the first decision for an instance, and a repeated feature overwrites the earlier
        // one.
        Map<String, InstanceAuthDecision> instanceDecisions = authDecisionsByInst.get(inid);
        if (instanceDecisions == null) {
            instanceDecisions = new HashMap<String, InstanceAuthDecision>();
            authDecisionsByInst.put(inid, instanceDecisions);
        }
        instanceDecisions.put(authDecision.getFeature(), authDecision);
    }


    private void registerInstanceAttribute(Instance instance, String name, String nameFormat, String value) {
        InstanceAttributeImpl instAttribute = new InstanceAttributeImpl();
        instAttribute.setInstance(instance);
        instAttribute.setName(name);
        instAttribute.setNameFormat(nameFormat);

        instAttribute.setValue(value);

        String inid = instance.getINID();
        // Same grouping as for decisions: one inner map per INID, keyed by attribute name, with
        // later entries replacing earlier ones.
        Map<String, InstanceAttribute> instanceAttributes = attributesByInst.get(inid);
        if (instanceAttributes == null) {
            instanceAttributes = new HashMap<String, InstanceAttribute>();
            attributesByInst.put(inid, instanceAttributes);
        }
        instanceAttributes.put(name, instAttribute);
    }


    private void registerInstance(Instance instance) {
        String inid = instance.getINID();
        String instType = instance.getInstanceType();

        // A later instance with the same INID replaces the earlier entry in instances, while
        // instancesByType adds the new object to its type's set.
        instances.put(inid, instance);

        Set<Instance> instancesByCurrentType = instancesByType.get(instType);
        if (instancesByCurrentType == null) {
            instancesByCurrentType = new HashSet<Instance>();
            instancesByType.put(instType, instancesByCurrentType);
        }
        instancesByCurrentType.add(instance);

        // instanceTypes collects each instance type seen in the token.
        instanceTypes.add(instType);
    }


    private Instance registerInstance(String inid, String instType)
            throws InvalidTokenException {
        // Called only after isAttributeWithInstanceDeclaration found both attributes, so the
        // values are present; they are trimmed before the instance is built.
        String checkedInid = checkStringValue(inid, "INID");
        String checkedInstType = checkStringValue(instType, ATTRIBUTENAME_ATTRIBUTE_INSTANCETYPE);
        Instance instance = new InstanceImpl(checkedInid, checkedInstType);
        registerInstance(instance);
        return instance;
    }


    /**
     * The value has already been trimmed by checkStringValue, so " true " gives true, while "TRUE"
     * or "1" invalidates the token.
     */
    private boolean decisionString2Boolean(String decisionString)
            throws InvalidTokenException {
        final String method = "authDecisionEnum2Boolean() : ";
        boolean decision;
        if (DECISION_PERMIT.equals(decisionString)) {
            decision = true;
        } else if (DECISION_DENY.equals(decisionString)) {
            decision = false;
        } else {
            String errInfo = "invalid authorization decision: " + decisionString;
            logger.warning(method + errInfo);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, errInfo);
        }

        return decision;
    }


    /**
     * The message includes the field name and whatever tokenId holds at that moment, which helps
     * trace which token failed.
     */
    private void throwInvalidTokenExceptionIfNull(Object value, String fieldName)
            throws InvalidTokenException {
        final String method = "throwInvalidTokenExceptionIfNull() : ";
        if (value == null) {
            String errInfo = "invalid field value: " + fieldName + "=" + value + " (token ID: " + tokenId + ")";
            logger.warning(method + errInfo);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, errInfo);
        }
    }


    /**
     * Rejects null and returns the value trimmed, e.g. "  abc " becomes "abc"; an empty or blank
     * string passes and becomes "".
     */
    private String checkStringValue(String value, String fieldName)
            throws InvalidTokenException {
        throwInvalidTokenExceptionIfNull(value, fieldName);
        return value.trim();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  PARSE BASIC INFORMATION : End
    ///////////////////////////////////////////////////////////////////////////


    @Override
    public String getFormat() {
        return TOKEN_TYPE;
    }


    @Override
    public boolean isSignatureValidatable() {
        final String method = "isSignatureValidatable() : ";
        logger.fine(method + "Start");

        // True only for a signed token whose Audience equals this service's configured id; it says
        // nothing about whether the signature itself is correct.
        boolean signatureIsValidatable = false;
        if (tokenIsSigned) {
            String serviceId =
                    tokenService.getConfiguration().getServiceId();
            // audience was trimmed at parse time, and the comparison is case-sensitive.
            signatureIsValidatable = audience.equals(serviceId);
        }

        logger.fine(method + "End");
        return signatureIsValidatable;
    }


    /**
     * A deep clone of the original encrypted element is returned on each call, so changes made by
     * the caller do not reach this token.
     */
    @Override
    public Element serializeAsDOM() {
        // return a copy of the DOM
        return (Element)originalDomElement.cloneNode(true);
    }


    @Override
    public String serializeAsText() {
        final String method = "serializeAsText() : ";
        logger.fine(method + "Start");

        // The token type's own default encoding is used, so an InvalidTokenEncodingException here
        // means an internal inconsistency and is raised as a runtime error.
        SecurityTokenServiceImpl.TokenEncoding encoding = SecurityTokenServiceImpl.TokenType.SAML2TOKEN.getDefaultTokenEncoding();
        String text;
        try {
            text = serializeAsTextInternal(encoding);
        } catch (InvalidTokenEncodingException e) {
            String m = "InvalidTokenEncodingException occured while serializing the token, although"
                    + " the default encoding " + encoding.getName() + " was used.";
            logger.log(Level.SEVERE, method + m, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), m);
        }

        logger.fine(method + "End");
        return text;
    }


    @Override
    public String serializeAsText(String encoding)
            throws InvalidTokenEncodingException {
        final String method = "serializeAsText() : ";
        logger.fine(method + "Start");

        // The name is mapped with TokenEncoding.getByName; an unknown name is the caller's error
        // and raises InvalidTokenEncodingException.
        SecurityTokenServiceImpl.TokenEncoding encodingEnum = SecurityTokenServiceImpl.TokenEncoding.getByName(encoding);
        if (encodingEnum == null) {
            logger.warning(method + "Invalid token encoding: " + encoding);
            throw new InvalidTokenEncodingException(encoding);
        }

        String text = serializeAsTextInternal(encodingEnum);

        logger.fine(method + "End");

        return text;
    }


    @Override
    public boolean validateSignature()
            throws STSException {
        final String method = "validateSignature() : ";
        logger.fine(method + "Start");

        // An unsigned token returns false without error; a signed one is checked by
        // validateSignatureInternal, which can throw.
        boolean isValid = false;
        if (tokenIsSigned) {
            isValid = validateSignatureInternal();
        }

        logger.fine(method + "End");
        return isValid;
    }


    private boolean validateSignatureInternal()
            throws InvalidTokenException, InvalidConfigurationException {
        final String method = "validateSignatureInternal() : ";
        logger.fine(method + "Start");

        boolean isValid;

        // The signature is taken from the undecrypted element, the tree it was computed over;
        // tokenIsSigned ensures it exists.
        Element sigElement = W3cDomHelpers.getSingleChildElement(
                originalDomElement, SecurityTokenSaml2Impl.ELEMENTNAME_SIGNATURE,
                SecurityTokenSaml2Impl.NAMESPACE_DSIG
        );

        try {
            XMLSignature signature = new XMLSignature(sigElement, "");
            String sigMethodUri = signature.getSignedInfo().getSignatureMethodURI();
            // The reference check comes first, so a signature over some other element is refused
            // before any key is derived or certificate read.
            if (!referencesAssertion(signature)) {
                logger.warning(
                        method + "the token's signature does not reference exactly the assertion element"
                );
                isValid = false;

            } else if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(sigMethodUri)) {
                // HMAC-SHA1 tokens are verified with a key derived from the same shared secret
                // that is used for decryption.
                Key sigKey = generateSigKeyHmacSha1();
                isValid = signature.checkSignatureValue(sigKey);

            } else if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(sigMethodUri)) {

                // A configured STS certificate file is used as it is, without the issuer, subject
                // and trust checks applied to an embedded certificate.
                if (tokenService.getConfiguration().getSTSCertificateFile() != null) {
                    X509Certificate cert = readStsCertificateFile();
                    isValid = signature.checkSignatureValue(cert);

                } else {
                    // Otherwise the certificate from the signature's KeyInfo is used only after
                    // validateCertificate accepts it.
                    X509Certificate cert = getCertificate(signature);
                    if (!validateCertificate(cert)) {
                        isValid = false;
                    } else {
                        isValid = signature.checkSignatureValue(cert);
                    }
                }

            } else {
                // Any other signature method URI invalidates the token rather than producing a
                // false result.
                String msg = "token uses invalid signature method uri: " + sigMethodUri;
                logger.warning(method + msg);
                throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, msg);
            }

        } catch (XMLSecurityException e) {
            // Library errors while checking are reported as internal errors, not as an invalid
            // signature.
            String msg = "XMLSecurityException while validating the signature: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        } catch (GeneralSecurityException e) {
            String msg =
                    "GeneralSecurityException while validating the signature: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }

        logger.fine(method + "End");
        return isValid;
    }


    private boolean referencesAssertion(XMLSignature signature)
            throws XMLSecurityException {
        SignedInfo signedInfo = signature.getSignedInfo();
        // Exactly one Reference is required; a SignedInfo with two references, e.g. one for the
        // assertion and one for another element, is refused.
        if (signedInfo.getLength() != 1) {
            return false;
        }
        Document document = originalDomElement.getOwnerDocument();
        String uri = signedInfo.item(0).getURI();
        // An empty URI means the whole document, which matches only when the assertion is the root
        // element of its document.
        if ("".equals(uri)) {
            return document.getDocumentElement() == originalDomElement;
        }
        String assertionId = originalDomElement.getAttribute(ATTRIBUTENAME_ASSERTION_TOKENID);
        // Otherwise the URI must be "#" plus the assertion ID, e.g. ID "_a1" needs URI "#_a1"; an
        // assertion without an ID never matches.
        if (assertionId.length() == 0 || !("#" + assertionId).equals(uri)) {
            return false;
        }
        // the referenced ID must identify the assertion unambiguously within its document
        NodeList allElements = document.getElementsByTagName("*");
        int count = 0;
        for (int index = 0; index < allElements.getLength(); index++) {
            Element element = (Element) allElements.item(index);
            if (assertionId.equals(element.getAttribute(ATTRIBUTENAME_ASSERTION_TOKENID))
                    || assertionId.equals(element.getAttribute(ATTRIBUTENAME_ENCRYPTEDKEY_ID))) {
                count++;
            }
        }
        return count == 1;
    }


    /**
     * Requires a KeyInfo holding an X509 certificate in the signature; if either is missing, the
     * token is invalid.
     */
    private X509Certificate getCertificate(XMLSignature signature)
            throws InvalidTokenException, XMLSecurityException {
        final String method = "getCertificate() : ";
        KeyInfo keyInfo = signature.getKeyInfo();
        if (keyInfo == null) {
            String msg =
                    "no element <KeyInfo> found inside the token's signature";
            logger.warning(method + msg);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, msg);
        }

        X509Certificate cert = keyInfo.getX509Certificate();
        if (cert == null) {
            String msg =
                    "the token's signature doesn't contain a X509 certificate";
            logger.warning(method + msg);
            throw new InvalidTokenException(ErrorCode.NOT_VALID_TOKEN, msg);
        }

        return cert;
    }


    /**
     * Reads the configured certificate path. A missing file or an unreadable format is a
     * configuration error, while other I/O and certificate parsing failures become runtime errors.
     */
    private X509Certificate readStsCertificateFile()
            throws InvalidConfigurationException {
        final String method = "readStsCertificateFile() : ";
        String certPath = tokenService.getConfiguration().getSTSCertificateFile();
        try {
            X509Certificate cert = X509CertificateHelpers.readFromFile(certPath);
            if (cert == null) {
                String msg = "certificate " + certPath + " seems to have an unsupported"
                        + " format (expected X509 certificate as PEM with PKCS7 encoding)";
                logger.warning(method + msg);
                throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, msg);
            }
            return cert;
        } catch (FileNotFoundException e) {
            // This catch has to stay before the IOException one, because FileNotFoundException is
            // a subclass of IOException.
            logger.log(Level.WARNING, method + "certificate file not found: " + e, e);
            throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, e);
        } catch (IOException e) {
            String msg = "IOException while reading certificate file " + certPath
                    + ". Exception message: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        } catch (CertificateException e) {
            String msg = "CertificateException while reading certificate file " + certPath
                    + ". Exception message: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }
    }


    /**
     * Accepts the certificate only if the token's Issuer, the CN of the certificate subject and
     * the configured STSIssuerName are all equal and the certificate is signed by one of the
     * service's trusted CAs; the checks stop at the first mismatch.
     */
    private boolean validateCertificate(X509Certificate cert)
            throws InvalidConfigurationException, GeneralSecurityException {
        final String method = "validateCertificate() : ";

        String stsIssuerName = tokenService.getConfiguration().getSTSIssuerName();
        if (stsIssuerName == null) {
            String msg = "configuration property STSIssuerName is missing";
            logger.warning(method + msg);
            throw new InvalidConfigurationException(ErrorCode.INVALID_CONFIGURATION, msg);
        }

        boolean isValid = true;
        // getName returns the subject DN in RFC 2253 form, which getDnAttribute searches for the
        // CN value.
        String subjectDN = cert.getSubjectX500Principal().getName();
        String subjectCN = X509CertificateHelpers.getDnAttribute(subjectDN, "CN");
        if (!stsIssuerName.equals(issuer)) {
            logger.warning(
                    method + "unexpected token issuer: expected: "
                            + stsIssuerName + " but was: " + issuer
            );
            isValid = false;

        } else if (!stsIssuerName.equals(subjectCN)) {
            logger.warning(
                    method + "unexpected certificate subject: expected: "
                            + stsIssuerName + " but was: " + subjectCN
            );
            isValid = false;

        } else if (
                !X509CertificateHelpers.isSignedByTrustedAuthority(
                        cert, tokenService.getTrustedCacerts()
                )
                ) {
            logger.warning(
                    method + "the token's certificate is not signed "
                            + "by a trusted authority"
            );
            isValid = false;
        }

        return isValid;
    }


    /**
     * The HMAC key is the full 20-byte SHA-1 hash of the UTF-8 password, unlike the AES key
     * derivation, which cuts a SHA-256 hash.
     */
    private Key generateSigKeyHmacSha1() {
        final String method = "generateSigKey() : ";
        logger.fine(method + "Start");

        SecretKeySpec keySpec;
        try {
            MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
            String sharedSecret = new String(getAuthCallback().getPassword());
            byte[] keyData = shaDigest.digest(sharedSecret.getBytes("utf8"));
            keySpec = new SecretKeySpec(keyData, "HmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            String msg =
                    "NoSuchAlgorithmException while generating the signature key: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        } catch (UnsupportedEncodingException e) {
            String msg =
                    "UnsupportedEncodingException while generating the signature key: " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }

        logger.fine(method + "End");
        return keySpec;
    }


    private String serializeAsTextInternal(SecurityTokenServiceImpl.TokenEncoding encoding)
            throws InvalidTokenEncodingException {
        final String method = "serializeAsTextInternal() : ";
        logger.fine(method + "Start");

        String text;
        try {
            // Serializes the original element, still encrypted and signed, rather than the
            // decrypted clone the fields were read from.
            text = W3cDomHelpers.toString(originalDomElement);
            switch (encoding) {
                case TEXT_BASE64:
                    // The MIME encoder breaks the output into lines of 76 characters separated by
                    // CRLF, which the MIME decoder in the text constructor accepts.
                    Base64.Encoder base64enc = Base64.getMimeEncoder();
                    // UTF-8, which the parser assumes for text without an XML declaration
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    text = base64enc.encodeToString(bytes);
                    break;
                case TEXT_XML:
                    // nothing to do
                    break;
                // Other encodings are internal errors, as in the parsing constructor.
                default:
                    String msg = "invalid encoding: " + encoding;
                    logger.warning(method + msg);
                    throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
            }
        } catch (TransformerException e) {
            String msg =
                    "error while serializing the token: " + e.getClass().getCanonicalName() + " : " + e.getMessage();
            logger.log(Level.WARNING, method + msg, e);
            throw new STSRuntimeException(ErrorCode.INTERNAL_ERROR.getErrorcode(), msg);
        }

        logger.fine(method + "End");
        return text;
    }

}
