package com.torrotix.air.plugin.server.ext;

/**
 * A step's validation script; plugin.xml gives none to this server, so steps carry null.
 */
public class ValidationScript {
}
