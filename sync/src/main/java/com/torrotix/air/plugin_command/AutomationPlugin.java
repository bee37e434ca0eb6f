/*
 * Describes a plugin as metadata plus a table of commands keyed by name, with an optional
 * extension. Callers register commands with addCommand, then look them up by name to get the
 * argument array to run, the post-processing script or the required properties. apiEquals decides
 * whether two plugins expose the same interface. It compares ids, then extensions, then the sets
 * of command names, then each command's own apiEquals, and stops at the first mismatch.
 */
package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;

public class AutomationPlugin implements Extensible {
    private String id;
    private String name;
    private long version;
    private String description;
    private String tag;
    private String requiredServerVersion;
    /**
     * Keyed by Command.getName(); adding a second command with the same name replaces the first.
     */
    private Map < String, Command > commands = new HashMap < String, Command > ();
    private Extension extension;

    public AutomationPlugin(String id, String name, long version, String description, String tag) {
        this(id, name, version, description, tag, null);
    }

    public AutomationPlugin(String id, String name, long version, String description, String tag,
            String requiredServerVersion) {
        this.id = id;
        this.name = name;
        this.version = version;
        // Every run of whitespace becomes one space and the ends are trimmed; a null description
        // throws NullPointerException here.
        this.description = Utils.removeDuplicateWhitespace(description).trim();
        this.tag = tag;
        this.requiredServerVersion = requiredServerVersion;
    }

    /**
     * Returns null for an unknown name; the per-command accessors below use the result directly,
     * so callers check hasCommand first.
     */
    public Command getCommandByName(String name) {
        Command result = commands.get(name);

        return result;
    }

    public void addCommand(Command command) {
        commands.put(command.getName(), command);
    }

    public Collection < Command > getCommands() {
        return commands.values();
    }

    public String getDescription() {
        return description;
    }

    public String[] getExecuteCommand(String commandName) {
        Command command = getCommandByName(commandName);
        return command.getExecuteCommand();
    }

    public String getPostProcessingScript(String commandName) {
        Command command = getCommandByName(commandName);
        return command.getPostProcessingScript();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Filters a copy of the command's properties and keeps their order, e.g. a (required), b
     * (optional), c (required) gives [a, c].
     */
    public List < PluginCommandProperty > getRequiredProperties(String commandName) {
        List < PluginCommandProperty > result = new LinkedList<PluginCommandProperty>();
        Command command = getCommandByName(commandName);
        for (PluginCommandProperty prop : command.getPluginProps()) {
            if (prop.isRequired()) {
                result.add(prop);
            }
        }
        return result;
    }

    public String getTag() {
        return tag;
    }

    public long getVersion() {
        return version;
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public String getRequiredServerVersion() {
        return requiredServerVersion;
    }

    public boolean hasCommand(String actionName) {
        return commands.containsKey(actionName);
    }

    public boolean apiEquals(AutomationPlugin that) {
        boolean result = id.equals(that.id);
        
        // special migration check - if this.id == old_generated_id and
        // that.id == new_generated_id then we want to continue an api check
        if (!result) {
            // Both ids get the same rewrite, so com.x.air.p and com.x.anthill3.p both become
            // com.x.anthill3.p and count as the same id.
            String oldThisId = id.replace(".air.", ".anthill3.");
            String oldThatId = that.id.replace(".air.", ".anthill3.");
            result = oldThisId.equals(oldThatId);
        }
        
        // Only this side's extension drives the check; when this has none, that.extension is not
        // examined.
        if (result && this.extension != null) {
            result = this.extension.apiEquals(that.extension);
        }

        // Name sets must be equal, which guarantees that the lookup in the loop below finds a
        // command on the other side for every name.
        if (result) {
            // check the set of commands
            Set < String > thisCommandNames = this.commands.keySet();
            Set < String > thatCommandNames = that.commands.keySet();
            result = thatCommandNames.equals(thisCommandNames);
        }

        // The test sits at the top of the loop, so a false from any earlier step or an earlier
        // command ends the scan before the next comparison.
        for (Command thisCom : this.commands.values()) {
            if (!result) {
                break; // break early
            }

            String name = thisCom.getName();
            Command thatCom = that.commands.get(name);

            result = thisCom.apiEquals(thatCom);
        }

        return result;
    }

    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
