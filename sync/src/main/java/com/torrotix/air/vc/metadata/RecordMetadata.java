/*
 * Immutable, read-only-cached hibernate entity holding one key/value pair that a metadata
 * generator produced for a persistent record. Each row stores the generator's class name and the
 * record's commit number alongside the record reference, so metadata can be searched by generator,
 * key and value.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Metadata associated with a specific persistent record. These are used to be able to search for persistents.
 */
@Entity
@Table(name="vc_persistent_record_metadata")
@Cache(usage=CacheConcurrencyStrategy.READ_ONLY, region="vcCache")
@Immutable
public class RecordMetadata implements Serializable {
    private static final long serialVersionUID = -7465955933156989477L;

    /**
     * Assigned a fresh UUID in the constructor and stored as text through the uuid-char type.
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name="metadata_generator")
    @Length(min=1, max=255)
    private String metadataGeneratorName;
    
    @NotNull
    @Column(name="metadata_key")
    @Length(min=1, max=255)
    private String key;
    
    /**
     * Key and value must each be 1 to 255 characters, or validation rejects the row.
     */
    @NotNull
    @Column(name="metadata_value")
    @Length(min=1, max=255)
    private String value;
    
    /**
     * Many metadata rows may reference one PersistentRecord through persistent_record_id.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name="persistent_record_id")
    private PersistentRecord record;
    
    /**
     * Copied from the record's commit number at construction.
     */
    @NotNull
    @Column(name="persistent_record_commit")
    private Long recordCommit;
    
    /**
     * Used by hibernate and chained by the public constructor, so every instance gets a new id.
     */
    private RecordMetadata() {
        //for hibernate
        this.id = IDGenerator.createID();
    }
    
    /**
     * @param record The record to which this Metadata points.
     * @param metadataGenerator The generator that generated this metadata.
     */
    public RecordMetadata(PersistentRecord record, RecordMetadataGenerator metadataGenerator,
        RawRecordMetadata rawMetadata) {
        this();
        this.record = record;
        this.recordCommit = record.getCommitNumber();
        // Stores the generator's fully qualified class name, the same form
        // RecordMetadataCondition.getGeneratorName returns.
        this.metadataGeneratorName = metadataGenerator.getClass().getName();
        this.key = rawMetadata.getKey();
        this.value = rawMetadata.getValue();
    }
}
