package com.torrotix.air.plugin.server.ext;

/**
 * Kinds of plug-in, spelled as in the plugin-type element of plugin.xml.
 */
public enum PluginType {
    Connector,
    Task
}
