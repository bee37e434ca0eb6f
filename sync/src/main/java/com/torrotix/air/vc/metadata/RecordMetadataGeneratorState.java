/*
 * Hibernate entity recording scan progress for one metadata generator, identified by its class
 * name: the generator version, the commit that ends the scan, the newest commit scanned so far,
 * and a lock flag. VCConfiguration.getMetadataGeneratorForState finds the matching generator by
 * comparing class names.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The state of a generator. Keeps track of which generator is up to date to try/verify a particular commit.
 */
@Entity
@Table(name="vc_persistent_meta_gen_state")
public class RecordMetadataGeneratorState {
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name="metadata_generator")
    @Length(min=1, max=255)
    private String metadataGeneratorName;
    
    /**
     * Captured from the generator at construction and refreshed only through
     * setMetadataGeneratorVersion.
     */
    @NotNull
    @Column(name="metadata_generator_version")
    private int metadataGeneratorVersion;
    
    /**
     * Set from the constructor's endCommit argument; it can be changed later through
     * setScanEndCommit.
     */
    @NotNull
    @Column(name="scan_end_commit")
    private long scanEndCommit;
    
    /**
     * Starts at 0 for a new state, before any commit has been scanned.
     */
    @NotNull
    @Column(name="newest_scanned_commit")
    private long newestScannedCommit;
    
    /**
     * Stored as yes/no characters through Hibernate's yes_no type; starts as false.
     */
    @NotNull
    @Column(name="locked")
    @Type(type="yes_no")
    private Boolean locked;
    
    /**
     * Every instance gets a new id and starts unlocked, whether hibernate or the public
     * constructor creates it.
     */
    private RecordMetadataGeneratorState() {
        //for hibernate
        this.id = IDGenerator.createID();
        this.locked = false;
    }
    
    public RecordMetadataGeneratorState(RecordMetadataGenerator generator, long endCommit) {
        this();
        this.metadataGeneratorName = generator.getClass().getName();
        metadataGeneratorVersion = generator.getGeneratorVersion();
        this.scanEndCommit = endCommit;
        this.newestScannedCommit = 0;
    }

    public UUID getId() {
        return id;
    }

    public String getMetadataGeneratorName() {
        return metadataGeneratorName;
    }
    
    public int getMetadataGeneratorVersion() {
        return metadataGeneratorVersion;
    }
    
    /**
     * Package-private; copies the generator's current version into this state.
     */
    void setMetadataGeneratorVersion(RecordMetadataGenerator generator) {
        metadataGeneratorVersion = generator.getGeneratorVersion();
    }

    public long getNewestScannedCommit() {
        return newestScannedCommit;
    }

    public void setNewestScannedCommit(long newestScannedCommit) {
        this.newestScannedCommit = newestScannedCommit;
    }

    public long getScanEndCommit() {
        return scanEndCommit;
    }

    public void setScanEndCommit(long scanEndCommit) {
        this.scanEndCommit = scanEndCommit;
    }
    
    /**
     * Returns the boxed value, which is null only if null was passed to setLocked.
     */
    public Boolean isLocked() {
        return locked;
    }
    
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }
}
