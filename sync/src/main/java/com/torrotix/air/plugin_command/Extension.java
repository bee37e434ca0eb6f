package com.torrotix.air.plugin_command;

/**
 * Extra descriptor data that a plug-in, step or property carries for its host.
 */
public interface Extension {

    /**
     * True when that extension offers the same API as this one; that may be null.
     */
    boolean apiEquals(Extension that);
}
