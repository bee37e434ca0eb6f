/*
 * Holds a plug-in's PluginType as an Extension. apiEquals matches another PluginExtension only
 * when both carry the same type constant.
 */
package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

/**
 * The server's data on a plug-in: its type.
 */
public class PluginExtension implements Extension {

    private final PluginType type;

    public PluginExtension(PluginType type) {
        this.type = type;
    }

    public PluginType getType() {
        return type;
    }

    @Override
    public boolean apiEquals(Extension that) {
        return that instanceof PluginExtension && type == ((PluginExtension) that).type;
    }
}
