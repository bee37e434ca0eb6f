package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;

import java.util.Collection;

/**
 * An implementation definition for a meta data generator that can operate on a versioned object.
 * 
 */
public interface RecordMetadataGenerator {
    /**
     * Enum to define paths we will be looking at
     */
    public static enum GeneratorFilterField {
        /**
         * Which part of a versioned object's location a filter is matched against: its directory
         * or its full path.
         */
        DIRECTORY, PATH;
    }
    
    /**
     * Enum to define the allowed comparison operators
     */
    public static enum GeneratorFilterComparison {
        /**
         * How filterValue is compared with the chosen field: a LIKE pattern or exact equality.
         */
        LIKE, EQ;
    }
    
    /**
     * Object to filter what the generator will use for lookup of metadata. 
     * 
     */
    public static class GeneratorFilter {
        /**
         *  The field this filter will run on
         */
        private GeneratorFilterField filterField;
        /**
         * The type of comparison to use against the filterValue
         */
        private GeneratorFilterComparison filterComparison;
        /**
         * The value to use in the comparison.
         */
        private String filterValue;
        
        /**
         * Constructor, initialize variables
         */
        public GeneratorFilter(GeneratorFilterField filterField, GeneratorFilterComparison filterComparison, String filterValue) {
            // Values are stored as given, with no null checks. There are no setters, so a filter
            // cannot change after construction.
            this.filterField = filterField;
            this.filterComparison = filterComparison;
            this.filterValue = filterValue;
        }
        
        public GeneratorFilterField getField() {
            return filterField;
        }
        
        public GeneratorFilterComparison getComparison() {
            return filterComparison;
        }
        
        public String getValue() {
            return filterValue;
        }
    }

    /**
     * Version of the generator.
     * 
     * @return the version for the generator
     */
    public int getGeneratorVersion();
    
    /**
     * Human readable display name for the generator. 
     * 
     * @return the display name of the generator
     */
    public String getGeneratorDisplayName();
    
    /**
     * The filters used to define which versioned objects to process.
     * 
     * @return the metadata generator filters to use
     */
    public Collection<GeneratorFilter> getFilters();

    /**
     * Generates metadata given the persistent record and the underlying persistent object.
     * 
     * @param persistentRecord the record being persisted
     * @param persistent the object used to generate metadata on
     * @return a list of meta data
     */
    public Collection<RecordMetadata> generateMetadata(PersistentRecord persistentRecord, Persistent persistent);
    
}
