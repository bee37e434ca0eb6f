package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.audit.AuditException;

/**
 * Class which knows how to process {@link AbstractAuditEvent}
 */
public interface IAuditEventProcessor {

    /**
     * process passed {@link AbstractAuditEvent}
     *
     * @param event the event to process
     * @throws AuditException
     */
    void processAuditEvent(AbstractAuditEvent event) throws AuditException;
    
    /**
     * Flush/Commit any deferred processing work of audit events to make processing complete.
     * @throws AuditException
     */
    void flush() throws AuditException;

}
