/*
 * Parses a plugin upgrade XML stream with a hardened, namespace-aware SAX parser and returns the
 * PluginUpgrade that its content handler assembles from the parse events.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ServerPluginUpgradeXmlParser {
	
	public PluginUpgrade parse(InputStream inStream) 
			throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();

		// Hardening and namespace awareness are set before newSAXParser, because a parser takes
		// the factory's settings when it is created.
		new XMLParserFactoryHardener().harden(parserFactory);
		
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		
		ServerPluginUpgradeXMLContentHandler pluginHandler = 
			new ServerPluginUpgradeXMLContentHandler();
		
		parser.parse(inStream, pluginHandler);
		
		return pluginHandler.getPluginUpgrade();
	}
}
