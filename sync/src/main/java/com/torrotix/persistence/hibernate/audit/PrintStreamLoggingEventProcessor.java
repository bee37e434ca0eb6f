/*
 * Writes each audit event to a print stream as one line naming its type, entity class and id,
 * followed for updates by one tab-indented line per change.
 */
package com.torrotix.persistence.hibernate.audit;

import com.torrotix.persistence.hibernate.audit.event.AbstractAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.Change;
import com.torrotix.persistence.hibernate.audit.event.IAuditEventProcessor;
import com.torrotix.persistence.hibernate.audit.event.UpdateAuditEvent;

import java.io.PrintStream;

/**
 * {@link AbstractAuditEvent} processor which write details to {@link java.io.PrintStream}
 * 
 */
public class PrintStreamLoggingEventProcessor implements IAuditEventProcessor {
    private final PrintStream out;
    private final boolean skipFlushMessage;
    
    /**
     * @param out
     */
    public PrintStreamLoggingEventProcessor(PrintStream out) {
        // Defaults to writing the finish marker on each flush.
        this(out, false);
    }
    
    /**
     * @param out
     * @param skipFlushMessage if true does not write a message to out on flush
     */
    public PrintStreamLoggingEventProcessor(PrintStream out, boolean skipFlushMessage) {
        this.out = out;
        this.skipFlushMessage = skipFlushMessage;
    }
    
    /** {@inheritDoc}
     * @see com.torrotix.persistence.hibernate.audit.event.IAuditEventProcessor#processAuditEvent(com.torrotix.persistence.hibernate.audit.event.AbstractAuditEvent)
     */
    public void processAuditEvent(AbstractAuditEvent event) {
        // For example an update of an Order with id 7 prints event UPDATE on Order#7.
        out.println("event " + event.getType() + " on " + event.getEntity().getClass().getSimpleName() + "#"
                + event.getEntity().getId());
        // Only update events carry changes to print; creates and deletes are built with none.
        if (event instanceof UpdateAuditEvent) {
            UpdateAuditEvent updateAuditEvent = (UpdateAuditEvent)event;
            for (Change change : updateAuditEvent.getChanges()) {
                out.println("\t" + change);
            }
        }
    }
    
    /** {@inheritDoc}
     * @see com.torrotix.persistence.hibernate.audit.event.IAuditEventProcessor#flush()
     */
    @Override
    public void flush() {
        // Printed on every processor flush, which the interceptor's postFlush triggers after each
        // Hibernate flush.
        if (!skipFlushMessage) {
            out.println("*** FINISHED ***");
        }
    }
}
