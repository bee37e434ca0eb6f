/*
 * Extends a plugin command extension with display settings and an ordered list of group
 * properties. Callers set the sub tag, types, topics and displayed flag through setters, add
 * groups one by one, and read them back as a copy.
 */
package com.torrotix.air.plugin.server.ur.ext;

import com.torrotix.air.plugin.server.ext.CommandExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.ValidationScript;

import java.util.ArrayList;
import java.util.List;

public class URCommandExtension extends CommandExtension {
    /**
     * Keeps groups in the order they are added; duplicates and null are accepted because no check
     * is made.
     */
    final List<URPluginCommandGroupProperty> groupPropertyList =
            new ArrayList<URPluginCommandGroupProperty>();
    protected String subTag = null;
    /**
     * Starts as true and stays true unless setDisplayed(false) is called.
     */
    protected boolean displayed = true;
    protected String types;
    protected String topics;

    public URCommandExtension(PluginCommandType type, ValidationScript validationScript) {
        super(type, validationScript);
    }

    public String getSubTag() {
        return this.subTag;
    }

    public void setSubTag(String tag) {
        subTag = tag;
    }

    public String getTypes() {
        return this.types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getTopics() {
        return this.topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public boolean isDisplayed() {
        return this.displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public List<URPluginCommandGroupProperty> getGroupProperties() {
        // Returns a fresh copy, so changes to the returned list don't reach this extension; the
        // group objects themselves are shared.
        return new ArrayList<URPluginCommandGroupProperty>(this.groupPropertyList);
    }

    public void addGroupProperty(URPluginCommandGroupProperty groupProperty) {
        this.groupPropertyList.add(groupProperty);
    }
}
