package com.torrotix.air.plugin.server.ext;

/**
 * Kinds of step, spelled as in the type element of a step-type in plugin.xml.
 */
public enum PluginCommandType {
    Integration
}
