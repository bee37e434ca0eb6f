package com.torrotix.air.plugin_command.properties;

import com.torrotix.air.plugin_command.Extensible;
import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of a plug-in step as declared in plugin.xml. The allowed values are null until the
 * first one is added.
 */
public class PluginCommandProperty implements Extensible {

    private final String name;
    private final boolean required;
    private List<SelectValue> allowedValues;
    private Extension extension;

    public PluginCommandProperty(String name, boolean required, List<SelectValue> allowedValues) {
        this.name = name;
        this.required = required;
        this.allowedValues = allowedValues;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }

    public void addAllowedValue(SelectValue value) {
        if (allowedValues == null) {
            allowedValues = new ArrayList<SelectValue>();
        }
        allowedValues.add(value);
    }

    @Override
    public Extension getExtension() {
        return extension;
    }

    @Override
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    /**
     * Same name and required flag, and the extension (when this one has one) offers the same
     * API.
     */
    public boolean apiEquals(PluginCommandProperty that) {
        return name.equals(that.name) && required == that.required
                && (extension == null || extension.apiEquals(that.extension));
    }
}
