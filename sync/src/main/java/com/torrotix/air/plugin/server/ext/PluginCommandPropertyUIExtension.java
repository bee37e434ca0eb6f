package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

/**
 * How a step property is shown: widget type, label, description, default value and whether it
 * is hidden.
 */
public class PluginCommandPropertyUIExtension implements Extension {

    private final PluginCommandPropertyUIType type;
    private final String label;
    private final String description;
    private String defaultValue;
    private final boolean hidden;

    public PluginCommandPropertyUIExtension(PluginCommandPropertyUIType type, String label,
            String description, String defaultValue, boolean hidden) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
    }

    public PluginCommandPropertyUIType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The widget type is the API: it decides what values the property takes.
     */
    @Override
    public boolean apiEquals(Extension that) {
        return that instanceof PluginCommandPropertyUIExtension
                && type == ((PluginCommandPropertyUIExtension) that).type;
    }
}
