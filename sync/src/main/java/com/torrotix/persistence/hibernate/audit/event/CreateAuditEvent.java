/*
 * Event for a newly saved entity, carrying no changes.
 */
package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;

/**
 * Create audit event
 * 
 */
public class CreateAuditEvent extends AbstractAuditEvent {
    /**
     * @param agent
     * @param entity
     */
    public CreateAuditEvent (Object agent, AbstractEntity<Serializable> entity) {
        // Null changes leave the event's change list empty.
        super(AuditEventType.CREATE, agent, entity, null);
    }
}
