package com.torrotix.commons.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Turns off DOCTYPE declarations, external entities and XInclude on a parser factory, so a
 * parsed document cannot make the parser read other files or URLs.
 */
public class XMLParserFactoryHardener {

	private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";

	public void harden(SAXParserFactory factory)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature(DISALLOW_DOCTYPE, true);
		factory.setXIncludeAware(false);
	}

	public void harden(DocumentBuilderFactory factory) throws ParserConfigurationException {
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature(DISALLOW_DOCTYPE, true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
	}
}
