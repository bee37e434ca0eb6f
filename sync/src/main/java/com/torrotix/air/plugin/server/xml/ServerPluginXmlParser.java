/*
 * Parses a plugin descriptor XML stream with a hardened, namespace-aware SAX parser and returns
 * the AutomationPlugin its content handler builds. The parse setup is fixed, while createHandler
 * lets a subclass choose the handler.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ServerPluginXmlParser {
	
	public AutomationPlugin parse(InputStream inStream) 
			throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();

		new XMLParserFactoryHardener().harden(parserFactory);
		
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		
		// The handler comes from createHandler, so an override decides which handler receives the
		// events and supplies the returned plugin.
		ServerPluginXMLContentHandler pluginHandler = createHandler();
		
		parser.parse(inStream, pluginHandler);
		
		return pluginHandler.getPlugin();
	}

	/**
	 * The handler that reads the descriptor; subclasses return their own.
	 */
	protected ServerPluginXMLContentHandler createHandler() {
		return new ServerPluginXMLContentHandler();
	}
}
