/*
 * Models one plugin command: a name, a whitespace-normalized description, ordered property
 * definitions, the command line to run, an optional post-processing script, a string list set
 * through setPropertyToEnvironmentList, and an optional extension. Properties are appended through
 * addPluginProp, and getExecuteCommand delegates to the command line, which must be set first.
 * apiEquals treats two commands as interface-equal when their property name sets match, their
 * extensions agree and each same-named property pair passes its own apiEquals.
 */
package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.xml.PropertyHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;

public class Command implements Extensible, PropertyHolder {
    private String name;
    private String description;
    /**
     * Kept in insertion order; duplicate names are allowed, and getPluginProp returns the first
     * one added.
     */
    private List < PluginCommandProperty > propertyList = new ArrayList < PluginCommandProperty > ();
    private CommandLine commandLine;
    private String postProcessingScript;
    private List < String > propertyToEnvironmentList = new ArrayList <String> ();
    private Extension extension;

    public Command(String name, String description) {
        this.name = name;
        // Normalization happens only in the constructor; setDescription stores its argument
        // exactly as given.
        this.description = Utils.removeDuplicateWhitespace(description).trim();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public CommandLine getCommand() {
        return commandLine;
    }

    public void setCommand(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public String[] getExecuteCommand() {
        return commandLine.getExecuteCommand();
    }

    public String getPostProcessingScript() {
        return postProcessingScript;
    }

    public void setPostProcessingScript(String postProcessingScript) {
        this.postProcessingScript = postProcessingScript;
    }

    public List < String > getPropertyToEnvironmentList() {
        return propertyToEnvironmentList;
    }

    /**
     * Copies the elements into the existing list, so later changes to the caller's list do not
     * show up here.
     */
    public void setPropertyToEnvironmentList(List < String > propertyToEnvironmentList) {
        this.propertyToEnvironmentList.clear();
        this.propertyToEnvironmentList.addAll(propertyToEnvironmentList);
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    /**
     * Linear scan by exact name; returns null when nothing matches, and a null name throws
     * NullPointerException.
     */
    public PluginCommandProperty getPluginProp(String name) {
        PluginCommandProperty matchingProperty = null;

        for (PluginCommandProperty property : propertyList) {
            if (name.equals(property.getName())) {
                matchingProperty = property;
                break;
            }
        }

        return matchingProperty;
    }

    /**
     * Returns a new list, so callers cannot add or remove properties through it, though the
     * property objects themselves are shared.
     */
    public List < PluginCommandProperty > getPluginProps() {
        return new ArrayList < PluginCommandProperty > (propertyList);
    }

    public void addPluginProp(PluginCommandProperty property) {
        propertyList.add(property);
    }

    public boolean apiEquals(Command that) {
        boolean result = true;
        
        // Use set equality rather than array equality
        Set < String > thisPropNames = new HashSet<String>();
        // Only names are compared here, so [a, b] and [b, a] are equal sets and a repeated name
        // counts once.
        for (PluginCommandProperty thisProp : this.propertyList) {
            thisPropNames.add(thisProp.getName());
        }

        Set < String > thatPropNames = new HashSet<String>();
        for (PluginCommandProperty thatProp : that.getPluginProps()) {
            thatPropNames.add(thatProp.getName());
        }
        result = thisPropNames.equals(thatPropNames);

        // A command without an extension only matches one without an extension.
        if (result) {
            // A command without an extension matches only one without an extension; otherwise this
            // extension's apiEquals decides, given that.extension.
            result = this.extension != null ? this.extension.apiEquals(that.extension) : that.extension == null;
        }
        
        if (result) {
            // The name sets already match, so every lookup returns a property; the first pair
            // whose apiEquals fails ends the loop.
            for (PluginCommandProperty thisProp : this.propertyList) {
                PluginCommandProperty thatProp = that.getPluginProp(thisProp.getName());
                result = (thatProp != null && thisProp.apiEquals(thatProp));
                
                if (!result) {
                    break;
                }
            }
        }

        return result;
    }

    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
