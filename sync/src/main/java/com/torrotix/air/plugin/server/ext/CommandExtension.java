package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

/**
 * The server's data on a step: its type and validation script, either of which may be null.
 */
public class CommandExtension implements Extension {

    protected final PluginCommandType type;
    protected final ValidationScript validationScript;

    public CommandExtension(PluginCommandType type, ValidationScript validationScript) {
        this.type = type;
        this.validationScript = validationScript;
    }

    @Override
    public boolean apiEquals(Extension that) {
        return that instanceof CommandExtension && type == ((CommandExtension) that).type;
    }
}
