package com.torrotix.air.property.prop_def.scripted;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.OneToOne;

import org.apache.commons.lang3.StringUtils;

/**
 * Where a scripted property gets its allowed values: a step (source) to run, and how to read its
 * output. The output is JSON, the one format read: basePath, valuePath and labelPath are dotted
 * member paths (basePath to the array of items, the others within an item).
 * An empty valuePath takes the item itself; an item without a value is left out, and one without
 * a label is labelled with its value.
 */
public class ScriptedPropInfo {

    /**
     * Kinds of source; COMMAND runs a step of the same plug-in.
     */
    public enum ScriptedDataSourceType {
        COMMAND
    }

    public static final String FORMAT_JSON = "JSON";

    /**
     * Back-reference to the property; never serialized.
     */
    @OneToOne
    private PropDef propDef;

    private String source;

    private String arguments;

    private String dataSourceType;

    private String formatName = FORMAT_JSON;

    private String basePath;

    private String valuePath;

    private String labelPath;

    public ScriptedPropInfo() {
    }

    /**
     * A copy of <var>info</var> for <var>propDef</var>.
     */
    public ScriptedPropInfo(PropDef propDef, ScriptedPropInfo info) {
        this.propDef = propDef;
        if (info != null) {
            source = info.source;
            arguments = info.arguments;
            dataSourceType = info.dataSourceType;
            formatName = info.formatName;
            basePath = info.basePath;
            valuePath = info.valuePath;
            labelPath = info.labelPath;
        }
    }

    /**
     * The data source type named (in any case) by getDataSourceType, or null for another name.
     */
    public ScriptedDataSourceType getScriptedDataSourceType() {
        for (ScriptedDataSourceType type : ScriptedDataSourceType.values()) {
            if (type.name().equalsIgnoreCase(StringUtils.trim(dataSourceType))) {
                return type;
            }
        }
        return null;
    }

    /**
     * Reads the allowed values from a step's output; blank output gives none. The list may be
     * changed by the caller.
     */
    public List<PropDefAllowedValue> getAllowedValues(String output) {
        List<PropDefAllowedValue> result = new ArrayList<>();
        if (StringUtils.isBlank(output)) {
            return result;
        }
        if (formatName == null || FORMAT_JSON.equalsIgnoreCase(formatName)) {
            JsonElement items = jsonAt(JsonParser.parseString(output), basePath);
            Iterable<JsonElement> list = Collections.emptyList();
            if (items != null) {
                list = items.isJsonArray() ? items.getAsJsonArray() : Collections.singletonList(items);
            }
            for (JsonElement item : list) {
                addAllowedValue(result, jsonText(jsonAt(item, valuePath)), jsonText(jsonAt(item, labelPath)));
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported data format " + formatName);
        }
        return result;
    }

    private static void addAllowedValue(List<PropDefAllowedValue> result, String value, String label) {
        if (StringUtils.isNotEmpty(value)) {
            result.add(new PropDefAllowedValue(value, StringUtils.isEmpty(label) ? value : label));
        }
    }

    private static JsonElement jsonAt(JsonElement element, String path) {
        if (StringUtils.isNotBlank(path)) {
            for (String member : path.split("\\.")) {
                if (element == null || !element.isJsonObject()) {
                    return null;
                }
                element = element.getAsJsonObject().get(member);
            }
        }
        return element;
    }

    private static String jsonText(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getFormatName() {
        return formatName;
    }

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getValuePath() {
        return valuePath;
    }

    public void setValuePath(String valuePath) {
        this.valuePath = valuePath;
    }

    public String getLabelPath() {
        return labelPath;
    }

    public void setLabelPath(String labelPath) {
        this.labelPath = labelPath;
    }
}
