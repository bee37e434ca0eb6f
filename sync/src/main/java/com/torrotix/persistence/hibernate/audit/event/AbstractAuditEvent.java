package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * The abstract representation of an Audit event
 *
 */
public abstract class AbstractAuditEvent {
    private final AuditEventType type;
    private final Object agent;
    private final AbstractEntity<Serializable> entity;
    private final List<Change> changes = new ArrayList<Change>();
    private final Date eventTime;

    /**
     * @param type
     * @param agent
     * @param entity
     * @param changes
     */
    protected AbstractAuditEvent(AuditEventType type,
                                 Object agent,
                                 AbstractEntity<Serializable> entity,
                                 Collection<Change> changes) {
        this.type = type;
        this.agent = agent;
        this.entity = entity;
        // The changes are copied, so later edits to the caller's collection do not alter the
        // event. A null argument leaves the list empty.
        if (changes != null) {
            this.changes.addAll(changes);
        }
        this.eventTime = new Date();
    }

    /**
     * @return type of the event
     */
    public AuditEventType getType() {
        return type;
    }

    /**
     * @return entity/class instance of the Auditable object (class or field)
     */
    public AbstractEntity<Serializable> getEntity() {
        return entity;
    }

    /**
     * @return list of changes which were made
     */
    protected List<Change> getChanges() {
        return changes;
    }

    /**
     * @return event time
     */
    public Date getEventTime() {
        // Returns a copy, so callers cannot alter the recorded time.
        return eventTime == null ? null : (Date)eventTime.clone();
    }

    /**
     * @return agent instance which responsible for the Entity CRUD
     */
    public Object getAgent() {
        return agent;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " (type: " + this.getType() + ", entity: " + this.getEntity() + "):\n"
                + changes;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof AbstractAuditEvent) {
            AbstractAuditEvent event = (AbstractAuditEvent) obj;
            // Agent and event time are ignored. The entity and its id must be non-null.
            if (event.getEntity().getClass().equals(this.getEntity().getClass())
                    && event.getEntity().getId().equals(this.getEntity().getId())
                    && event.getType().equals(this.getType())) {
                // equals changes collections
                result = CollectionUtils.isEqualCollection(event.getChanges(), this.getChanges());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Built from what equals compares, except the changes, whose order equals ignores.
        return (getEntity().getClass().hashCode() * 31 + getEntity().getId().hashCode()) * 31 + getType().hashCode();
    }
}
