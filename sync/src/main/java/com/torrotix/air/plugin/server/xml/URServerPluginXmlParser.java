package com.torrotix.air.plugin.server.xml;

/**
 * Parses plugin.xml with URServerPluginXMLContentHandler: {@code new
 * URServerPluginXmlParser().parse(inputStream)} returns the AutomationPlugin.
 */
public class URServerPluginXmlParser extends ServerPluginXmlParser {

    @Override
    protected ServerPluginXMLContentHandler createHandler() {
        return new URServerPluginXMLContentHandler();
    }
}
