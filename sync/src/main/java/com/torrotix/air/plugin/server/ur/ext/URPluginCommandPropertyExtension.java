/*
 * Extends a plugin command property UI extension with strings that tie the property to a parent
 * and to prerequisites, unless and options values, plus HTTP and scripted property info objects.
 * The constructor only forwards its five values to the superclass; every added field starts as
 * null and is filled in by its setter.
 */
package com.torrotix.air.plugin.server.ur.ext;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;

public class URPluginCommandPropertyExtension extends PluginCommandPropertyUIExtension {
    /**
     * The two info fields are independent: setting one leaves the other untouched, and either may
     * stay null.
     */
    protected HttpPropInfo httpPropInfo;
    protected ScriptedPropInfo scriptedPropInfo;
    protected String prerequisites;
    protected String parent;
    protected String unless;
    protected String options;

    /**
     * The default value and hidden flag go straight to the superclass and are not kept in this
     * class.
     */
    public URPluginCommandPropertyExtension(PluginCommandPropertyUIType type, String label,
            String description, String defValue, boolean hidden) {
        super(type, label, description, defValue, hidden);
    }

    public String getParent() {
        return this.parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getPrerequisites() {
        return this.prerequisites;
    }

    public void setPrerequisites(String prerequisites) {
        this.prerequisites = prerequisites;
    }

    public String getUnless() {
        return this.unless;
    }

    public void setUnless(String unless) {
        this.unless = unless;
    }

    public String getOptions() {
        return this.options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public HttpPropInfo getHttpPropInfo() {
        return this.httpPropInfo;
    }

    public void setHttpPropInfo(HttpPropInfo info) {
        this.httpPropInfo = info;
    }

    public ScriptedPropInfo getScriptedPropInfo() {
        return this.scriptedPropInfo;
    }

    public void setScriptedPropInfo(ScriptedPropInfo info) {
        this.scriptedPropInfo = info;
    }
}
