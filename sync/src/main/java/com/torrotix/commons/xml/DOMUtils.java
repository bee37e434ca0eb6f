package com.torrotix.commons.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Documents are parsed without namespace awareness, so elements are found by the
 * names written in the file.
 */
public class DOMUtils {

    public static Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        new XMLParserFactoryHardener().harden(factory);
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * Returns the trimmed text of the first child element with this name, or null when there is
     * none.
     */
    public static String getFirstChildText(Element parent, String childName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && childName.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return null;
    }
}
