package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

/**
 * Stored in vc_persistent_record_metadata. The id, record and recordCommit columns come from the
 * RecordMetadata mapped superclass.
 */
@Entity
@Table(name="vc_persistent_record_metadata")
public class GenericRecordMetadata extends RecordMetadata {

    private static final long serialVersionUID = 1L;

    /**
     *  Reference to the metadata generator class name that produced the metadata.
     */
    @NotNull
    @Column(name="metadata_generator")
    @Length(min = 1, max = 255)
    protected String metadataGeneratorName;
    
    /**
     * Owner metadata generator defined key label for the metadata added for the persistent record.
     */
    @NotNull
    @Column(name="metadata_key")
    @Length(min = 1, max = 255)
    String key;
    
    /**
     * Metadata added to the persistent record by the metadata generator defined by the key label.
     */
    @NotNull
    @Column(name="metadata_value")
    @Length(min = 1, max = 255)
    String value;
    
    /**
     * Empty constructor needed for persistence framework.
     */
    @SuppressWarnings("unused")
    private GenericRecordMetadata() {
        // Empty constructor needed for persistence framework.
    }
    
    public GenericRecordMetadata(PersistentRecord record, Class metadataGeneratorClass, String key, String value) {
        super(record);
        // Stores the fully qualified class name, which is the form
        // VCConfiguration.getMetadataGeneratorForState compares against. Key and value are not
        // checked here; they must be non-null and 1 to 255 characters to pass validation.
        this.metadataGeneratorName = metadataGeneratorClass.getName();
        this.key = key;
        this.value = value;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getValue() {
        return value;
    }
}
