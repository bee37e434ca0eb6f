/*
 * Abstract persistent base for plugins, holding an id, a numeric version, descriptive metadata and
 * an ordered, cascaded set of commands. The static helpers derive archive and hash file names from
 * the id and version. Callers change commands only through addCommand and removeCommand, since
 * getCommands hands out a read-only view. The lookup methods walk that set in its sorted order.
 */
package com.ibm.cloud.torrotix.sync.plugin;

import com.ibm.cloud.torrotix.sync.models.Named;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

public abstract class Plugin extends Named implements Comparable<Plugin> {
    /**
     * Joins the id and version with an underscore, so ("sample", 3L) gives "sample_3.zip";
     * getPluginHashName follows the same pattern with ".hash".
     */
    public static String getPluginFileName(String pluginId, Long pluginVersion) {
        String result = pluginId + "_" + pluginVersion + ".zip"; //$NON-NLS-1$ //$NON-NLS-2$
        return result;
    }
    
    public static String getPluginHashName(String pluginId, Long pluginVersion) {
        String result = pluginId + "_" + pluginVersion + ".hash"; //$NON-NLS-1$ //$NON-NLS-2$
        return result;
    }
    
    /**
     * Because it is marked transient, the field is not persisted, and every instance starts with
     * "plugin".
     */
    @Transient
    private String docType = "plugin"; //$NON-NLS-1$

    private String description = null;

    private String pluginId;
    
    private Long pluginVersion = null;
    private String releaseVersion;
    private String pluginHash = null;

    /**
     * The TreeSet keeps commands in their natural ordering, and a command that compares equal to
     * one already present is not added again. Cascade ALL carries persistence operations from the
     * plugin to its commands.
     */
    @OneToMany(mappedBy = "plugin")
    @Cascade(CascadeType.ALL)
    private SortedSet<Command> commands = new TreeSet<Command>();

    private String tag;
    
    private String type;

    public Plugin() {
    }

    protected Plugin(String pluginId, Long pluginVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public Long getPluginVersion() {
        return pluginVersion;
    }
    
    public String getReleaseVersion() {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public String getPluginHash() {
        return pluginHash;
    }
    
    public void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Plugins whose id starts with "com.torrotix." cannot be deleted. The plugin id must be
     * non-null here.
     */
    public boolean isDeletable() {
        return !getPluginId().startsWith("com.torrotix."); //$NON-NLS-1$
    }

    public void addCommand(Command step) {
        commands.add(step);
    }

    protected void removeCommand(Command step) {
        commands.remove(step);
    }

    public String getTag() {
        return tag;
    }
    
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }
    
    protected void setType(String type) {
        this.type = type;
    }

    /**
     * The set is returned as an unmodifiable view, so callers cannot change it directly.
     */
    public SortedSet<Command> getCommands() {
        return Collections.unmodifiableSortedSet(commands);
    }

    public Command getDefaultDisplayableStep() {
        Command defaultStep = null;
        
        // The loop has no break, so each displayed command replaces the one before. The result is
        // the last displayed command in sort order, or null if none is displayed.
        for (Command cmd : commands) {
            if (cmd.isDisplayed()) {
                defaultStep = cmd;
            }
        }
        
        return defaultStep;
    }

    public Command getCommandByName(String name) {
        Command result = null;
        // Stops at the first command, in sort order, whose name equals the argument, and returns
        // null when none matches.
        for (Command command : getCommands()) {
            if (command.getName().equals(name)) {
                result = command;
                break;
            }
        }
        
        return result;
    }
}
