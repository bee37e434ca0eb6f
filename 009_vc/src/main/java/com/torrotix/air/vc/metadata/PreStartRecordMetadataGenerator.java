package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;

import java.util.Collection;

/**
 * Adds a three-argument generateMetadata with a deleted flag alongside the inherited two-argument
 * one, so implementations must provide both. Rows go to the table named by getMetadataTableName.
 */
public interface PreStartRecordMetadataGenerator extends RecordMetadataGenerator {
    
    /**
     * Generates metadata given the persistent record and the underlying persistent object.
     * 
     * @param persistentRecord the record being persisted
     * @param persistent the object used to generate metadata on
     * @param deleted whether the object is being deleted
     * @return a list of meta data
     */
    public Collection<RecordMetadata> generateMetadata(PersistentRecord persistentRecord, Persistent persistent,
            boolean deleted);
    
    /**
     * Returns the table name for the generator to save data to
     * (this must be a valid table name based on the current dialect)
     * 
     */
    public String getMetadataTableName();
    
}
