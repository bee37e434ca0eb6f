package com.ibm.cloud.torrotix.sync.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.cloud.torrotix.sync.models.CSEntity;
import com.ibm.cloud.torrotix.sync.models.WithPropSheet;
import com.ibm.cloud.torrotix.sync.models.WithPropSheetDef;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for REST resources whose models carry a property sheet. It copies property values from
 * request JSON into the model and writes them back out.
 */
public abstract class CSResource<T extends CSEntity> {

    protected static final String propSheetName = "propSheet";

    public static final String LAST_PROP_EDIT = "lastPropertyEdit";


    /**
     * Only models that implement WithPropSheet are touched. Other models leave this method
     * unchanged.
     */
    protected void updatePropSheetAndIntegrationProviderFromJson(T model, JsonObject json, boolean updating) {
        if (model instanceof WithPropSheet) {
            updatePropSheetFromJson((WithPropSheet) model, json);
        }
    }

    /**
     * Extract the properties subtree from the top level JSON. See
     * {@link #updatePropSheetFromJson(WithPropSheet, JsonObject, String)}.
     */
    public static void updatePropSheetFromJson(WithPropSheet model, JsonObject json) {
        String propPrefix = propSheetName+"/";
        // Flat top-level keys such as "propSheet/url" are read first.
        boolean updatedProperties = updatePropSheetFromJson(model, json, propPrefix);
        // The nested "properties" object is applied only when no flat key changed anything. For
        // example, {"propSheet/a":"1"} with "a" already "1" returns false, so "properties" is then
        // applied as well.
        if (json.has("properties") && !updatedProperties) {
            // Gson throws IllegalStateException if "properties" is not a JSON object.
            JsonObject jsonProperties = json.get("properties").getAsJsonObject();
            // A null prefix makes every member of the nested object a property name.
            updatePropSheetFromJson(model, jsonProperties, null);
        }
    }

    /**
     * If the JsonObject <var>json</var> has members with names that start with
     * <var>propPrefix</var>, replace the prop values in <var>model</var>.
     *
     * @param model The model. If it has a prop-sheet and/or prop-sheet-def, those are
     *   used.
     * @param propPrefix The property name prefix to match and remove. If null, process all
     *   properties.
     * @return true if any properties changed or were added.
     */
    public static boolean updatePropSheetFromJson(WithPropSheet model, JsonObject json, String propPrefix) {
        boolean updatedProperties = false;
        // The prop sheet is used unconditionally, so the model must return a non-null one.
        PropSheet propSheet = model.getPropSheet();
        PropSheetDef propSheetDef = null;
        if (model instanceof WithPropSheetDef) {
            propSheetDef = ((WithPropSheetDef) model).getPropSheetDef();
        }

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String propName = entry.getKey();
            if (propPrefix != null) {
                if (!propName.startsWith(propPrefix)) {
                    // does not start with the prefix
                    continue;
                }
                // For example, "propSheet/url" with prefix "propSheet/" becomes "url".
                propName = propName.substring(propPrefix.length());
            }

            String propValue = null;
            // A JSON null or an absent value clears the property: null is written below.
            if (entry.getValue() != null && !entry.getValue().isJsonNull()) {
                // getAsString throws for JSON objects and for arrays that do not hold exactly one
                // element.
                propValue = entry.getValue().getAsString();
            }
            String oldPropValue = propSheet.getPropValue(propName);


            PropDef propDef = null;
            if (propSheetDef != null) {
                propDef = propSheetDef.getPropDef(propName);
            }

            // "****" is the mask that addPropSheetToJson sends for secure values. Receiving it
            // back leaves the stored secret unchanged, and any other value replaces it.
            if (propDef != null && propDef.isSecure()) {
                // never save in the clear
                if (!StringUtils.equals(propValue, "****")) {
                    propSheet.setSecurePropValue(propName, propValue);
                }
                else {
                    // the mask sent back leaves the secret as it is: no change
                    continue;
                }
            }
            else {
                // it's OK to save the value in the clear
                propSheet.setPropValue(propName, propValue);
            }

            // Writing LAST_PROP_EDIT itself never counts as a change. Otherwise setting the
            // timestamp would look like an edit. Replacing an existing value with null does count.
            if (propValue != null) {
                if (!propName.equals(LAST_PROP_EDIT) && !propValue.equals(oldPropValue)) {
                    updatedProperties = true;
                }
            }
            else if (oldPropValue != null && !propName.equals(LAST_PROP_EDIT)) {
                updatedProperties = true;
            }
        }

        if (updatedProperties) {
            // The time is stored as a decimal string of epoch milliseconds.
            propSheet.setPropValue(LAST_PROP_EDIT, System.currentTimeMillis() + "");
        }

        return updatedProperties;
    }

    /**
     * Each property is written twice: nested under "propSheet", and as a flat "propSheet/<name>"
     * key that updatePropSheetFromJson reads first. Secure values are always sent as "****".
     */
    protected void addPropSheetToJson(WithPropSheet model, JsonObject json) {
        PropSheet propSheet = model.getPropSheet();
        JsonObject properties = new JsonObject();
        json.add(propSheetName, properties);
        for (PropValue propValue : propSheet.getPropValueList()) {
            String propName = propValue.getName();
            String value = "****";
            if (!propValue.isSecure()) {
                value = propValue.getValue();
            }
            properties.addProperty(propName, value);
            json.addProperty(propSheetName+"/"+propName, value);
        }
    }

    /**
     * Strip BiDi characters, if any.
     * These are unicode character values 8234 (LEFT-TO-RIGHT EMBEDDING),
     * 8235 (RIGHT-TO-LEFT EMBEDDING), and 8236 (POP DIRECTIONAL FORMATTING).
     */
    public static String stripBidi(String s) {
        // A null input is returned as null.
        if (s == null) {
            return s;
        }

        // replaceAll takes a regex, but these characters are not regex metacharacters, so each is
        // matched literally.
        return s.replaceAll("\u202a", "")
                .replaceAll("\u202b", "")
                .replaceAll("\u202c", "");
    }
}
