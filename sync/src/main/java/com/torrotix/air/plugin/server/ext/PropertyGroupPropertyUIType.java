package com.torrotix.air.plugin.server.ext;

/**
 * Widget types of a base property group; the server's property groups use
 * URPropertyGroupUIPropertyType instead, so this has no constants.
 */
public enum PropertyGroupPropertyUIType {
}
