package com.ibm.cloud.torrotix.sync.models;

/**
 * An entity with a name. It is not Comparable itself: each subclass orders its own type.
 */
public abstract class Named extends CSEntity {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
