package com.torrotix.air.plugin_command;

/**
 * A descriptor part that can carry an Extension.
 */
public interface Extensible {

    Extension getExtension();

    void setExtension(Extension extension);
}
