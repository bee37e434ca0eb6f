package com.ibm.cloud.torrotix.sync.models;

/**
 * Marker interface for objects that are to be persisted
 */
public interface Persisted {
}
