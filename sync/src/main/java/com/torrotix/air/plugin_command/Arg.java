/*
 * Holds one command-line argument as a string value tagged with a kind (value, file or path). Two
 * Args are equal only when both fields match, compared by reflection.
 */
package com.torrotix.air.plugin_command;

import org.apache.commons.lang.builder.EqualsBuilder;

public class Arg {
    
    public static enum ArgType { VALUE, FILE, PATH };

    private String value;
    private ArgType type;

    public Arg(String value, ArgType type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public ArgType getType() {
        return type;
    }

    public String toString() {
        return "Arg(" + value + ", " + type + ")";
    }

    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
