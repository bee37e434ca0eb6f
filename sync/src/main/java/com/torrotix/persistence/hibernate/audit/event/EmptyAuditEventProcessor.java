/*
 * Processor that discards every event and does nothing on flush.
 */
package com.torrotix.persistence.hibernate.audit.event;

/**
 * Nothing to do implementation
 * 
 */
public class EmptyAuditEventProcessor implements IAuditEventProcessor {

    public void processAuditEvent(AbstractAuditEvent event) {}

    public void flush() {}
}
