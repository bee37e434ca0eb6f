/*
 * Event for a deleted entity, carrying no changes.
 */
package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;

/**
 * Delete audit event
 * 
 */
public class DeleteAuditEvent extends AbstractAuditEvent {
    /**
     * @param agent
     * @param entity
     */
    public DeleteAuditEvent(Object agent, AbstractEntity<Serializable> entity) {
        // Null changes leave the event's change list empty.
        super(AuditEventType.DELETE, agent, entity, null);
    }
}
