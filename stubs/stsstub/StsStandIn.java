/*
 * Stand-in for the STS and the SAM server, so that the library can be tried and tested without
 * them. It is no STS: a small HTTP server on 127.0.0.1 that speaks the SOAP 1.1 messages that the
 * library's StsClientTokenSupplier and SamSessionClient send and read, written from those classes.
 * Its accounts come from standin-data.xml beside this file; every answer is computed from the
 * request and that file. It needs the JDK alone:
 *
 *     java stubs/stsstub/StsStandIn.java PORT [DATA-FILE]
 *
 * /sts   login, getTokens, getTokensForSession, getTokensForUserId, getTokensForUserIdAndProfile
 * /sam   SessionInformation
 */
package stsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each HTTP request to /sts or /sam is parsed as a SOAP envelope, and the first element of its
 * body goes to sts or sessionInformation. The built response is sent with status 200; a Fault, or
 * any other exception, becomes a SOAP fault sent with status 500. The account data is parsed once,
 * at construction, and only read after that. Login assertion ids, their ends of validity, failure
 * counts and lock times sit in maps shared by all requests, and they are touched only inside the
 * synchronized answer method. Every STS operation other than login needs a login assertion that
 * this instance issued and that has not yet expired, so login must come first. Three wrong
 * passwords in a row lock the account for five minutes. Issued tokens are SAML assertions signed
 * with HMAC-SHA1, keyed by the SHA-1 of the service's secret, and placed in the response as
 * serialized text.
 */
public class StsStandIn {

    static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String STS = "http://sts.idm.meldalio.com/schema/";
    static final String SAM = "http://sam.idm.meldalio.com/schema/";
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String FIELD = "urn:com:telekom:idm:1.0:attrname-format:field";
    static final String FEATURE = "urn:com:telekom:idm:1.0:attrname-format:feature";
    static final String ISSUER = "sts-standin";
    static final long LOGIN_VALIDITY = 10 * 60 * 1000L;
    static final long TOKEN_VALIDITY = 5 * 60 * 1000L;
    static final long LOCK_TIME = 5 * 60 * 1000L;
    static final int LOCK_AFTER_FAILURES = 3;

    /** A SOAP fault to be sent as the answer. */
    static class Fault extends Exception {
        final String faultCode;
        final String code;
        final Instant lockedUntil;

        Fault(String faultCode, String code, String message, Instant lockedUntil) {
            super(message);
            this.faultCode = faultCode;
            this.code = code;
            this.lockedUntil = lockedUntil;
        }
    }

    private final Element data;
    private final HttpServer server;
    /** login assertion id to user and end of validity */
    private final Map<String, String> loginUsers = new HashMap<>();
    private final Map<String, Instant> loginEnds = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Instant> lockedUntil = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 1 ? args[1] : "stubs/stsstub/standin-data.xml";
        StsStandIn standIn = start(Integer.parseInt(args[0]), dataFile);
        System.out.println("STS stand-in on http://127.0.0.1:" + standIn.getPort() + "/sts and /sam");
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static StsStandIn start(int port, String dataFile) throws Exception {
        return new StsStandIn(port, dataFile);
    }

    private StsStandIn(int port, String dataFile) throws Exception {
        data = newBuilder().parse(new File(dataFile)).getDocumentElement();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sts", exchange -> answer(exchange, false));
        server.createContext("/sam", exchange -> answer(exchange, true));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange, boolean sam) throws IOException {
        int status = 200;
        Document response;
        try {
            Document request = newBuilder().parse(exchange.getRequestBody());
            Element envelope = request.getDocumentElement();
            Element header = child(envelope, SOAP, "Header");
            Element body = child(envelope, SOAP, "Body");
            Element operation = firstElement(body);
            response = sam ? sessionInformation(header, operation) : sts(header, operation);
        } catch (Fault fault) {
            status = 500;
            response = fault(fault, sam);
        } catch (Exception e) {
            status = 500;
            response = fault(new Fault("soapenv:Client", null, "bad request: " + e, null), sam);
        }
        byte[] bytes = serialize(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- STS

    private Document sts(Element header, Element operation) throws Exception {
        if (operation == null || !STS.equals(operation.getNamespaceURI())) {
            throw new Fault("soapenv:Client", "F003", "unknown operation", null);
        }
        String name = operation.getLocalName();
        if ("login".equals(name)) {
            return login(header);
        }
        String caller = loggedInUser(header);
        List<String> serviceIds = texts(operation, "serviceId");
        List<String> authn = new ArrayList<>();
        String user;
        switch (name) {
            case "getTokens":
                user = caller;
                break;
            case "getTokensForSession":
                user = attribute("session", "ssid", text(operation, "ssid"), "user");
                if (user == null) {
                    throw new Fault("soapenv:Server", "F005", "invalid SAM session", null);
                }
                break;
            case "getTokensForUserIdAndProfile":
                if (find("profile", "id", text(operation, "profileId")) == null) {
                    throw new Fault("soapenv:Server", "F009", "unknown profile id", null);
                }
                // same as for a user id
            case "getTokensForUserId":
                user = userForId(text(operation, "uid"), text(operation, "idx"));
                authn = texts(operation, "authn");
                break;
            default:
                throw new Fault("soapenv:Client", "F003", "unknown operation " + name, null);
        }
        Document response = newEnvelope();
        Element result = add(body(response), STS, "sts:" + name + "Response", null);
        for (String serviceId : serviceIds) {
            Element service = find("service", "id", serviceId);
            if (service == null) {
                throw new Fault("soapenv:Server", "F004", "wrong service id: " + serviceId, null);
            }
            if (!Arrays.asList(service.getAttribute("users").split("\\s+")).contains(user)) {
                throw new Fault("soapenv:Server", "F001", "permission denied for " + serviceId, null);
            }
            Document token = assertion(user, serviceId, TOKEN_VALIDITY, authn);
            sign(token, service.getAttribute("secret"));
            addToken(add(result, STS, "sts:securityToken", null), token);
        }
        return response;
    }

    private Document login(Element header) throws Exception {
        Element usernameToken = child(child(header, WSSE, "Security"), WSSE, "UsernameToken");
        String user = text(usernameToken, WSSE, "Username");
        String password = text(usernameToken, WSSE, "Password");
        Instant now = Instant.now();
        Element account = find("user", "id", user);
        if (account == null) {
            boolean knownDomain = user != null && user.contains("@") && domainIsKnown(user.substring(user.indexOf('@') + 1));
            throw new Fault("wsse:FailedAuthentication", knownDomain ? "B001" : "B018",
                    knownDomain ? "wrong user name or password" : "unknown user domain", null);
        }
        Instant locked = lockedUntil.get(user);
        if (locked != null && locked.isAfter(now)) {
            throw new Fault("wsse:FailedAuthentication", "B002", "account locked", locked);
        }
        if (!account.getAttribute("password").equals(password)) {
            int count = failures.merge(user, 1, Integer::sum);
            if (count >= LOCK_AFTER_FAILURES) {
                failures.remove(user);
                Instant until = now.plusMillis(LOCK_TIME).truncatedTo(ChronoUnit.SECONDS);
                lockedUntil.put(user, until);
                throw new Fault("wsse:FailedAuthentication", "B002", "account locked", until);
            }
            throw new Fault("wsse:FailedAuthentication", "B001", "wrong user name or password", null);
        }
        failures.remove(user);
        Document token = assertion(user, "sts", LOGIN_VALIDITY, new ArrayList<>());
        String id = token.getDocumentElement().getAttribute("ID");
        loginUsers.put(id, user);
        loginEnds.put(id, now.plusMillis(LOGIN_VALIDITY));
        Document response = newEnvelope();
        addToken(add(body(response), STS, "sts:loginResponse", null), token);
        return response;
    }

    /** The user of the login assertion in the request's security header. */
    private String loggedInUser(Element header) throws Fault {
        Element security = child(header, WSSE, "Security");
        if (security == null) {
            throw new Fault("wsse:InvalidSecurity", null, "no security header", null);
        }
        Element assertion = child(security, SAML, "Assertion");
        String id = assertion == null ? null : assertion.getAttribute("ID");
        if (!loginUsers.containsKey(id)) {
            throw new Fault("wsse:InvalidSecurityToken", null, "no login assertion of this STS", null);
        }
        if (!loginEnds.get(id).isAfter(Instant.now())) {
            throw new Fault("wsse:MessageExpired", null, "login assertion expired", null);
        }
        return loginUsers.get(id);
    }

    /** The user named by uid, an e-mail address (idx "email") or a mobile number (idx "msisdn"). */
    private String userForId(String uid, String idx) throws Fault {
        if ("msisdn".equals(idx)) {
            String user = attribute("user", "msisdn", uid, "id");
            if (user == null) {
                throw new Fault("soapenv:Server", "F008", "unknown user id", null);
            }
            return user;
        }
        int at = uid == null ? -1 : uid.indexOf('@');
        if (at < 0 || !domainIsKnown(uid.substring(at + 1))) {
            throw new Fault("soapenv:Server", "F007", "unknown user domain", null);
        }
        if (find("user", "id", uid) == null) {
            throw new Fault("soapenv:Server", "F008", "unknown user id", null);
        }
        return uid;
    }

    private boolean domainIsKnown(String domain) {
        for (Element user : elements(data, "user")) {
            if (user.getAttribute("id").endsWith("@" + domain)) {
                return true;
            }
        }
        return false;
    }

    /** A SAML 2.0 assertion for the user, valid from now for the given time. */
    private Document assertion(String user, String audience, long validity, List<String> authn) throws Exception {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Document doc = newBuilder().newDocument();
        Element assertion = doc.createElementNS(SAML, "saml:Assertion");
        doc.appendChild(assertion);
        // declared as an attribute, so that the signature covers it as the parsed token holds it
        assertion.setAttributeNS(XMLNS, "xmlns:saml", SAML);
        assertion.setAttribute("ID", "_" + UUID.randomUUID());
        assertion.setAttribute("IssueInstant", now.toString());
        assertion.setAttribute("Version", "2.0");
        add(assertion, SAML, "saml:Issuer", ISSUER);
        Element subject = add(assertion, SAML, "saml:Subject", null);
        int at = user.indexOf('@');
        Element nameId = add(subject, SAML, "saml:NameID", user.substring(0, at));
        nameId.setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        nameId.setAttribute("NameQualifier", user.substring(at + 1));
        add(subject, SAML, "saml:SubjectConfirmation", null).setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        Element conditions = add(assertion, SAML, "saml:Conditions", null);
        conditions.setAttribute("NotBefore", now.toString());
        conditions.setAttribute("NotOnOrAfter", now.plusMillis(validity).toString());
        add(add(conditions, SAML, "saml:AudienceRestriction", null), SAML, "saml:Audience", audience);
        for (String value : authn) {
            Element authnStatement = add(assertion, SAML, "saml:AuthnStatement", null);
            authnStatement.setAttribute("AuthnInstant", now.toString());
            add(add(authnStatement, SAML, "saml:AuthnContext", null), SAML, "saml:AuthnContextClassRef", value);
        }
        Element account = find("user", "id", user);
        Element statement = doc.createElementNS(SAML, "saml:AttributeStatement");
        for (Element entry : elements(account, null)) {
            boolean decision = "decision".equals(entry.getTagName());
            Element attribute = add(statement, SAML, "saml:Attribute", null);
            attribute.setAttribute("Name", entry.getAttribute(decision ? "feature" : "name"));
            attribute.setAttribute("NameFormat", decision ? FEATURE : FIELD);
            add(attribute, SAML, "saml:AttributeValue", entry.getTextContent().trim());
        }
        if (statement.hasChildNodes()) {
            assertion.appendChild(statement);
        }
        return doc;
    }

    /**
     * Signs the assertion with HMAC-SHA1 over #ID; the key is the SHA-1 of the service's shared
     * secret, as the library derives it.
     */
    private static void sign(Document token, String secret) throws Exception {
        Element assertion = token.getDocumentElement();
        assertion.setIdAttributeNS(null, "ID", true);
        byte[] key = MessageDigest.getInstance("SHA-1").digest(secret.getBytes(StandardCharsets.UTF_8));
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + assertion.getAttribute("ID"),
                factory.newDigestMethod(DigestMethod.SHA1, null),
                Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.HMAC_SHA1, null), Arrays.asList(reference));
        Element subject = child(assertion, SAML, "Subject");
        factory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(new SecretKeySpec(key, "HmacSHA1"), assertion, subject));
    }

    private static void addToken(Element parent, Document token) throws Exception {
        add(parent, STS, "sts:tokenFormat", "saml20");
        add(parent, STS, "sts:tokenEncoding", "text/xml");
        add(parent, STS, "sts:tokenData", serialize(token));
    }

    // ---------------------------------------------------------------- SAM

    private Document sessionInformation(Element header, Element operation) throws Exception {
        Element usernameToken = child(child(header, WSSE, "Security"), WSSE, "UsernameToken");
        String secret = attribute("application", "id", text(usernameToken, WSSE, "Username"), "secret");
        if (secret == null || !secret.equals(text(usernameToken, WSSE, "Password"))) {
            throw new Fault("wsse:FailedAuthentication", "F101", "unknown application or wrong secret", null);
        }
        if (operation == null || !SAM.equals(operation.getNamespaceURI()) || !"SessionInformation".equals(operation.getLocalName())) {
            throw new Fault("soapenv:Client", "F100", "unknown operation", null);
        }
        String user = attribute("session", "ssid", text(operation, SAM, "ssid"), "user");
        if (user == null) {
            throw new Fault("soapenv:Server", "F118", "invalid session id", null);
        }
        Document response = newEnvelope();
        Element result = add(body(response), SAM, "sam:SessionInformationResponse", null);
        add(result, SAM, "sam:alia", user.substring(0, user.indexOf('@')));
        add(result, SAM, "sam:domt", user.substring(user.indexOf('@') + 1));
        return response;
    }

    // ---------------------------------------------------------------- SOAP and DOM

    private static Document fault(Fault fault, boolean sam) {
        try {
            Document response = newEnvelope();
            Element soapFault = add(body(response), SOAP, "soapenv:Fault", null);
            add(soapFault, null, "faultcode", fault.faultCode);
            add(soapFault, null, "faultstring", fault.getMessage());
            if (fault.code != null) {
                Element detail = add(soapFault, null, "detail", null);
                Element content = sam ? detail : add(detail, STS, "sts:FaultResponse", null);
                String ns = sam ? SAM : STS;
                String prefix = sam ? "sam:" : "sts:";
                add(content, ns, prefix + "code", fault.code);
                add(content, ns, prefix + "msg", fault.getMessage());
                if (fault.lockedUntil != null) {
                    add(content, ns, prefix + "lockedUntil", fault.lockedUntil.toString());
                }
            }
            return response;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document newEnvelope() throws Exception {
        Document doc = newBuilder().newDocument();
        Element envelope = doc.createElementNS(SOAP, "soapenv:Envelope");
        envelope.setAttributeNS(XMLNS, "xmlns:wsse", WSSE);
        doc.appendChild(envelope);
        add(envelope, SOAP, "soapenv:Body", null);
        return doc;
    }

    private static Element body(Document envelope) {
        return child(envelope.getDocumentElement(), SOAP, "Body");
    }

    private static Element add(Element parent, String ns, String name, String text) {
        Element element = parent.getOwnerDocument().createElementNS(ns, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static Element child(Element parent, String ns, String localName) {
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && localName.equals(node.getLocalName()) && ns.equals(node.getNamespaceURI())) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String ns, String localName) {
        Element child = child(parent, ns, localName);
        return child == null ? null : child.getTextContent().trim();
    }

    private static String text(Element operation, String localName) {
        return text(operation, STS, localName);
    }

    private static List<String> texts(Element operation, String localName) {
        List<String> texts = new ArrayList<>();
        for (Node node = operation.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName()) && STS.equals(node.getNamespaceURI())) {
                texts.add(node.getTextContent().trim());
            }
        }
        return texts;
    }

    /** The child elements of the given name of a data element, or all of them for null. */
    private static List<Element> elements(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /** The data entry of the given kind whose attribute has the value, or null. */
    private Element find(String kind, String attribute, String value) {
        for (Element element : elements(data, kind)) {
            if (element.getAttribute(attribute).equals(value)) {
                return element;
            }
        }
        return null;
    }

    private String attribute(String kind, String attribute, String value, String wanted) {
        Element element = find(kind, attribute, value);
        return element == null ? null : element.getAttribute(wanted);
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    private static String serialize(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
