package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin.server.xml.URServerPluginXmlParser;
import com.torrotix.air.plugin_command.AutomationPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the descriptor of an extracted plug-in for the runtime, with the parser the plug-in
 * loader uses.
 */
public class AutomationPluginRuntimeMarshallEngine {
    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";

    private static final AutomationPluginRuntimeMarshallEngine instance =
        new AutomationPluginRuntimeMarshallEngine();

    public static AutomationPluginRuntimeMarshallEngine getInstance() {
        return instance;
    }

    /**
     * Parses plugin.xml at the top of the extracted plug-in folder.
     */
    public AutomationPlugin unmarshall(File pluginDir)
            throws IOException, SAXException, ParserConfigurationException {
        InputStream in = new FileInputStream(new File(pluginDir, PLUGIN_DESCRIPTOR_FILE));
        try {
            return new URServerPluginXmlParser().parse(in);
        }
        finally {
            in.close();
        }
    }
}
