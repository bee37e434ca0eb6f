/*
 * Event for a modified entity together with its field changes.
 */
package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Update audit event
 * 
 */
public class UpdateAuditEvent extends AbstractAuditEvent {
    /**
     * @param agent
     * @param entity
     * @param changes
     */
    public UpdateAuditEvent (Object agent, AbstractEntity<Serializable> entity, Collection<Change> changes) {
        // The given changes are copied into the event's own list.
        super(AuditEventType.UPDATE, agent, entity, changes);
    }
    
    /** {@inheritDoc}
     * @see com.torrotix.persistence.hibernate.audit.event.AbstractAuditEvent#getChanges()
     */
    @Override
    public List<Change> getChanges(){
        // Makes the inherited list public so processors in other packages can print the changes;
        // the event's own list is returned, not a copy.
        return super.getChanges();
    }
}
