package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * The definition of one property of a step. httpPropInfo and scriptedPropInfo have no setters:
 * PluginLoader sets them by reflection, so the field names must stay.
 */
public class PropDef {

    /**
     * The property types, one per UI type of the plug-in descriptor.
     */
    public enum PropDefType {
        TEXT,
        TEXTAREA,
        SELECT,
        MULTI_SELECT,
        CHECKED_MULTI_SELECT,
        CHECKBOX,
        SECURE,
        HTTP_SELECT,
        HTTP_MULTI_SELECT,
        HTTP_CHECKED_MULTI_SELECT,
        SCRIPTED_SELECT,
        SCRIPTED_MULTI_SELECT,
        SCRIPTED_CHECKED_MULTI_SELECT,
        BUTTON,
        PARAGRAPH;

        /**
         * The allowed values come from an HTTP request (see HttpPropInfo).
         */
        public boolean isHttpBased() {
            return name().startsWith("HTTP_");
        }

        /**
         * The allowed values come from the output of a step (see ScriptedPropInfo).
         */
        public boolean isScriptedBased() {
            return name().startsWith("SCRIPTED_");
        }
    }

    /**
     * Back-reference to the owning sheet definition; never serialized.
     */
    @ManyToOne
    private PropSheetDef propSheetDef;

    private String name;

    private PropDefType type;

    private String label;

    private String description;

    private String defaultValue;

    private boolean required;

    private boolean hidden;

    @OneToMany
    private List<PropDefAllowedValue> allowedValues = new ArrayList<>();

    @OneToOne(mappedBy = "propDef")
    private HttpPropInfo httpPropInfo;

    @OneToOne(mappedBy = "propDef")
    private ScriptedPropInfo scriptedPropInfo;

    public PropDef(PropSheetDef propSheetDef, String name) {
        this.propSheetDef = propSheetDef;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PropDefType getType() {
        return type;
    }

    public void setType(PropDefType type) {
        this.type = type;
    }

    /**
     * Values of a secure property are stored encrypted and never shown.
     */
    public boolean isSecure() {
        return type == PropDefType.SECURE;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void addAllowedValue(String value, String label) {
        allowedValues.add(new PropDefAllowedValue(value, label));
    }

    public void removeAllAllowedValues() {
        allowedValues.clear();
    }

    public HttpPropInfo getHttpPropInfo() {
        return httpPropInfo;
    }

    public ScriptedPropInfo getScriptedPropInfo() {
        return scriptedPropInfo;
    }
}
