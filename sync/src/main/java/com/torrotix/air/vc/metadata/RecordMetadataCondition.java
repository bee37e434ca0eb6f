package com.torrotix.air.vc.metadata;

/**
 * A query check for persistent metadata. This condition can be AND'd or OR'd together with other conditions. The
 * operators that can be used will depend on the implementation.
 */
public class RecordMetadataCondition {
    
    /**
     * The ways that a generated metadata can be queried.
     */
    public static enum MetadataComparison {
        /** The metadata must be exactly equal to the provided value. */
        EQ,
        /** The metadata must be like the provided value. */
        LIKE,
        /** The metadata must be like the provided value in a case-insensitive way. */
        ILIKE
    }
    
    /**
     * Only the class name is exposed, through getGeneratorName, in the same form stored in
     * RecordMetadata.
     */
    private Class<? extends RecordMetadataGenerator> metadataGeneratorClass;
    private String key;
    private String value;
    private MetadataComparison comparison;
    
    /**
     * No argument is checked. A null generator class makes getGeneratorName throw
     * NullPointerException.
     */
    public RecordMetadataCondition(Class<? extends RecordMetadataGenerator> metadataGeneratorClass, 
            String key, String value, MetadataComparison comparison) {
        this.metadataGeneratorClass = metadataGeneratorClass;
        this.key = key;
        this.value = value;
        this.comparison = comparison;
    }
    
    /**
     * Fully qualified name, for comparison with the generator name stored on RecordMetadata rows.
     */
    public String getGeneratorName() {
        return this.metadataGeneratorClass.getName();
    }
    
    public String getKey() {
        return this.key;
    }
    
    public String getValue() {
        return this.value;
    }

    public MetadataComparison getComparison() {
        return this.comparison;
    }
}
