package com.torrotix.air.property.prop_def;

/**
 * One choice of a select property: the value stored and the label shown.
 */
public class PropDefAllowedValue {

    private String value;

    private String label;

    public PropDefAllowedValue(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
