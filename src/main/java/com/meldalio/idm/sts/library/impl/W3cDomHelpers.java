package com.meldalio.idm.sts.library.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for parsing, serializing and reading W3C DOM trees. All parsing is namespace aware.
 */
final class W3cDomHelpers {

    private W3cDomHelpers() {
    }

    public static Document parseString(String xml) throws ParserConfigurationException, SAXException, IOException {
        // A new factory and builder per call, so no DocumentBuilder is shared between threads.
        return newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document parseByteArray(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public static Document parseFile(String filename) throws ParserConfigurationException, SAXException, IOException {
        // A relative file name is resolved against the working directory.
        return newDocumentBuilderFactory().newDocumentBuilder().parse(new File(filename));
    }

    /**
     * Serializes the element and its content, without an XML declaration and without changing
     * any whitespace.
     */
    public static String toString(Element element) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // No indenting is set, so whitespace in the element comes out unchanged. Without the
        // declaration the text can be embedded in other XML.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Parses an xsd:dateTime value.
     * @return the date, or null if the value is null, empty or no valid xsd:dateTime
     */
    public static Date parseDatetime(String datetime) {
        // A value of only whitespace counts as empty. Surrounding whitespace is cut before
        // parsing.
        if (datetime == null || datetime.trim().length() == 0) {
            return null;
        }
        try {
            // A value without a zone offset is read in the JVM's default time zone; one with Z or
            // an offset is exact.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(datetime.trim()).toGregorianCalendar().getTime();
        } catch (IllegalArgumentException e) {
            // A malformed value also gives null, so callers cannot tell it from a missing one.
            return null;
        } catch (DatatypeConfigurationException e) {
            return null;
        }
    }

    /**
     * @return the first child element with the given local name and namespace (null for none),
     * or null if there is none or the parent is null
     */
    public static Element getSingleChildElement(Element parent, String localName, String namespace) {
        List<Element> children = getChildrenElements(parent, localName, namespace);
        // The list is null only for a null parent; an empty list means no match.
        if (children == null || children.isEmpty()) {
            return null;
        }
        return children.get(0);
    }

    /**
     * @return the text content of {@link #getSingleChildElement(Element, String, String)}, or
     * null if there is no such element
     */
    public static String getSingleChildElementText(Element parent, String localName, String namespace) {
        Element child = getSingleChildElement(parent, localName, namespace);
        if (child == null) {
            return null;
        }
        // Text of all descendants, joined and not trimmed.
        return child.getTextContent();
    }

    /**
     * @return the direct child elements with the given local name and namespace (null for none),
     * in document order, or null if the parent is null
     */
    public static List<Element> getChildrenElements(Element parent, String localName, String namespace) {
        if (parent == null) {
            return null;
        }
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // localName must not be null. getLocalName is set only by namespace-aware parsing,
            // hence the factory setting below. A null namespace matches only elements in no
            // namespace.
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
                    && Objects.equals(namespace, node.getNamespaceURI())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without this, getLocalName returns null and no child lookup would ever match.
        factory.setNamespaceAware(true);
        return factory;
    }
}
