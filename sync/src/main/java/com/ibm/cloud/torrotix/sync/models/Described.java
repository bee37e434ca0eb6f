package com.ibm.cloud.torrotix.sync.models;

import org.apache.commons.lang3.ObjectUtils;

/**
 * An entity with a name and a description. It is not Comparable itself: each subclass orders its
 * own type, and may fall back to {@link #compareTo(Described)}.
 */
public abstract class Described extends Named {

    protected String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Orders by name, a null name first; two entities with equal names compare equal.
     */
    public int compareTo(Described other) {
        return ObjectUtils.compare(name, other.name);
    }
}
