/*
 * Produces audit events for entity classes marked with Auditable and hands them to the processor
 * from HibernateUtil. Deletes are processed as soon as Hibernate reports them. Creates are queued
 * in onSave, then processed in the next postFlush, which also flushes the processor. Updates are
 * found in onPreUpdate by loading the stored state in a separate session and diffing it with
 * CrudUtil. They are remembered per thread to drop repeats, and beforeTransactionCompletion
 * flushes pending work and then forgets them, so duplicates are only suppressed within one
 * transaction.
 */
package com.torrotix.persistence.hibernate.audit;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.HibernateUtil;
import com.torrotix.persistence.hibernate.audit.event.Change;
import com.torrotix.persistence.hibernate.audit.event.CreateAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.DeleteAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.UpdateAuditEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.event.PreUpdateEvent;
import org.hibernate.event.PreUpdateEventListener;
import org.hibernate.type.Type;

/**
 * Hibernate audit logger implementation which logs changes to entities if they are annotated with
 * {@link Auditable}.
 */

public class AuditLogInterceptorAndListener extends EmptyInterceptor implements PreUpdateEventListener {
    private static final long serialVersionUID = 582549003254963262L;
    private static Logger logger  = Logger.getLogger(AuditLogInterceptorAndListener.class);

    /**
     * Pending creates, shared by every thread using this instance, so any thread's postFlush
     * drains all of them; the set drops an event equal to one already queued, meaning same entity
     * class, id and type.
     */
    private Set<CreateAuditEvent> creates = Collections.synchronizedSet(new HashSet<CreateAuditEvent>());
    /**
     * Update events already processed in the current transaction, kept per thread since the
     * listener is shared by concurrent transactions. Used to skip duplicates and cleared before
     * each commit.
     */
    private static final ThreadLocal<List<UpdateAuditEvent>> updates = new ThreadLocal<List<UpdateAuditEvent>>() {
        @Override
        protected List<UpdateAuditEvent> initialValue() {
            return new ArrayList<UpdateAuditEvent>();
        }
    };

    private final IAgentHelper agentHelper;
    
    /**
     * @param agentHelper - agent helper will retrieve/calculate agent object for audit logs
     */
    public AuditLogInterceptorAndListener(IAgentHelper agentHelper) {
        this.agentHelper = agentHelper; 
    }
    
    /** {@inheritDoc}
     * @see org.hibernate.EmptyInterceptor#beforeTransactionCompletion(org.hibernate.Transaction)
     */
    @Override
    public void beforeTransactionCompletion(Transaction tx) {
        // Flushing before commit sends still pending changes through onPreUpdate and postFlush so
        // they are audited in this transaction; a clean session skips the flush.
        if (HibernateUtil.getCurrentSession().isDirty()) {
            HibernateUtil.getCurrentSession().flush();
        }
        // Cleared only after the flush so its updates are still deduplicated, and so the next
        // transaction on this thread starts with nothing remembered.
        updates.get().clear();
    }
    
    /** {@inheritDoc}
     * @see org.hibernate.EmptyInterceptor#onDelete(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) {
        if (entity.getClass().isAnnotationPresent(Auditable.class)) {
            @SuppressWarnings("unchecked")
            AbstractEntity<Serializable> auditableEntity = (AbstractEntity<Serializable>)entity;
            DeleteAuditEvent auditEvent = new DeleteAuditEvent(agentHelper.getAgent(), auditableEntity);
            try {
                // Deletes are processed at once rather than queued; a processing failure becomes
                // unchecked and propagates out of the delete.
                HibernateUtil.getAuditEventProcessor().processAuditEvent(auditEvent);
            } catch (AuditException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /** {@inheritDoc}
     * @see org.hibernate.EmptyInterceptor#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) {
        if (entity.getClass().isAnnotationPresent(Auditable.class)) {
            @SuppressWarnings("unchecked")
            AbstractEntity<Serializable> auditableEntity = (AbstractEntity<Serializable>)entity;
            CreateAuditEvent auditEvent = new CreateAuditEvent(agentHelper.getAgent(), auditableEntity);
            // Only queued here; the event is processed when postFlush next runs.
            creates.add(auditEvent);
        }
        // False tells Hibernate the state array was not modified.
        return false;
    }
    
    
    /**
     * {@inheritDoc}
     * @see org.hibernate.Interceptor#postFlush(java.util.Iterator)
     */
    @Override
    public void postFlush(Iterator entities) {
        // A synchronized set locks on itself, so holding its lock blocks concurrent onSave adds
        // and the copy and removal see the same contents.
        synchronized (creates) {
            Set<CreateAuditEvent> currentCreates = new HashSet<CreateAuditEvent>();
            currentCreates.addAll(creates);
            creates.removeAll(currentCreates);
            for (CreateAuditEvent auditEvent : currentCreates) {
                try {
                    HibernateUtil.getAuditEventProcessor().processAuditEvent(auditEvent);
                }
                catch (AuditException e) {
                    // A failed create is logged and skipped so the rest of the batch and the
                    // processor flush still run.
                    logger.error("Processing audit event", e);
                }
            }
            try {
                // Runs on every flush, even when no creates were queued; a failure here is
                // rethrown unchecked.
                HibernateUtil.getAuditEventProcessor().flush();
            } catch (AuditException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     * @see org.hibernate.event.PreUpdateEventListener#onPreUpdate(org.hibernate.event.PreUpdateEvent)
     */
    public boolean onPreUpdate(PreUpdateEvent event) {
        if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {
            @SuppressWarnings("unchecked")
            AbstractEntity<Serializable> entity = (AbstractEntity<Serializable>)event.getEntity();
            // A separate session is needed because the current session's get would return the
            // instance being updated, already holding the new values.
            Session tempSession = HibernateUtil.getSessionFactory().openSession();
            @SuppressWarnings("unchecked")
            AbstractEntity<Serializable> oldEntity = (AbstractEntity<Serializable>)tempSession.get(event.getEntity().getClass(),
                    entity.getId());
            // The current session returns the instance it already holds, which can be the one
            // being updated, in which case no changes are found.
            if(oldEntity == null) {
                // Fall back to the current session when the temporary session does not find the entity
                @SuppressWarnings("unchecked")
                AbstractEntity<Serializable> releaseEntity = (AbstractEntity<Serializable>)
                        HibernateUtil.getCurrentSession().get(event.getEntity().getClass(), entity.getId());
                oldEntity = releaseEntity;
            }
            try {
                // Diffed while the temporary session is still open, so lazily loaded values of
                // oldEntity can still be read.
                List<Change> changes = CrudUtil.calculateChanges(oldEntity, entity);
                if (!changes.isEmpty()) {
                    UpdateAuditEvent updateEvent = new UpdateAuditEvent(agentHelper.getAgent() ,entity, changes);
                    boolean alreadyCaptured = false;
                    // Equal means same entity class, id and type with the same changes in any
                    // order, so an identical diff seen again in this transaction is processed
                    // once.
                    for (UpdateAuditEvent update : updates.get()) {
                        if (update.equals(updateEvent)) {
                            alreadyCaptured = true;
                            break;
                        }
                    }
                    if (!alreadyCaptured) {
                        HibernateUtil.getAuditEventProcessor().processAuditEvent(updateEvent);
                        updates.get().add(updateEvent);
                    }
                }
            } catch (AuditException e) {
                throw new RuntimeException(e);
            } finally {
                tempSession.close();
            }
        }
        // Returning false lets Hibernate go on with the update; true would veto it.
        return false;
    }
}
