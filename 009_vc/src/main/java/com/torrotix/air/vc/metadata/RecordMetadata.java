package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;

/**
 * Base abstract class for meta data stored for a versioned object. Descending types should be naturally typed to manage 
 * the specific meta data they represent.
 * 
 */
@MappedSuperclass
@Cache(usage=CacheConcurrencyStrategy.READ_ONLY, region="vcCache")
@Immutable
public abstract class RecordMetadata implements Serializable {

    private static final long serialVersionUID = -7465955933156989477L;
    
    /**
     * Unique identifier for the meta data.
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    protected UUID id;

    /**
     * Reference to the versioned object record for the versioned object the meta data is being created for.
     */
    @NotNull
    @ManyToOne(fetch=FetchType.EAGER)
    @JoinColumn(name="persistent_record_id")
    protected PersistentRecord record;
    
    /**
     * Reference to the commit of the persistent record the meta data is being generated for.
     */
    @NotNull
    @Column(name="persistent_record_commit")
    protected Long recordCommit;
    
    /**
     * Empty constructor needed for persistence framework.
     */
    protected RecordMetadata() {
        // Every instance gets a fresh id, including those the persistence framework builds.
        // Because the mapping is on fields, a loaded row's id then replaces it.
        id = IDGenerator.createID();
    }

    /**
     * Instantiates a new record metadata. 
     * 
     * @param record
     *          the record the metadata is generated for
     */
    protected RecordMetadata(PersistentRecord record) {
        this();
        this.record = record;
        // Copies the record's commit number at construction, so a null record throws here.
        // Together with @Immutable and the read-only cache, this means metadata rows are inserted
        // once and never updated.
        this.recordCommit = record.getCommitNumber();
    }
}
