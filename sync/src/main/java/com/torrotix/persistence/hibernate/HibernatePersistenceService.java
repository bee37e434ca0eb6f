package com.torrotix.persistence.hibernate;

import com.torrotix.persistence.PersistenceException;
import com.torrotix.persistence.PersistenceLifecycleHooks;
import com.torrotix.persistence.PersistenceService;

import java.io.Serializable;

import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * Implementation of <code>PersistenceService</code> for use in running inside a Hibernate environment.
 */
public class HibernatePersistenceService implements PersistenceService {

    /**
     * Needed because PersistenceService extends Serializable. Changing it breaks deserialization
     * of instances serialized before the change.
     */
    private static final long serialVersionUID = -2224692028138909067L;

    /**
     * Saves the
     * <tt>e</tt> object as a new first-class
     * persistent object. It returns the identifier generated for the
     * actual instance that is created.
     * 
     * @param e
     *            the transient <tt>Entity</tt> instance to persist
     * @return the actual identifier for the instance that gets created
     */
    @Override
    public Serializable save(AbstractEntity<? extends Serializable> e) {
        // Every method here wraps any Exception, including Hibernate's runtime exceptions, in
        // PersistenceException. That exception must be unchecked, since these overrides declare no
        // throws clause.
        try {
            // Uses the session supplied by HibernateUtil. No transaction is begun or committed
            // here.
            final Session session = HibernateUtil.getCurrentSession();
            return session.save(e);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }
    
    /**
     * Saves the
     * <tt>e</tt> object as a new first-class
     * persistent object, or updates it if it is already persistent.
     * 
     * @param e
     *            the <tt>Entity</tt> instance to persist
     */
    @Override
    public void saveOrUpdate(AbstractEntity<? extends Serializable> e) {
        try {
            final Session session = HibernateUtil.getCurrentSession();
            session.saveOrUpdate(e);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Given a persistent object, updates its persistent state to reflect 
     * the state of the transient object.
     * 
     * @param e the entity instance to update
     */
    @Override
    public void update(AbstractEntity<? extends Serializable> e) {
        try {
            final Session session = HibernateUtil.getCurrentSession();
            session.update(e);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Unpersist the persisted instance.
     * 
     * @param e the entity instance to delete
     */
    @Override
    public void delete(AbstractEntity<? extends Serializable> e) {
        try {
            // The hook runs before the session delete. If it throws, no delete is issued and the
            // exception is wrapped. A null entity skips the hook.
            if (e != null && e instanceof PersistenceLifecycleHooks) {
                ((PersistenceLifecycleHooks)e).onDelete();
            }
            final Session session = HibernateUtil.getCurrentSession();
            session.delete(e);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Evict the persisted instance.
     * 
     * @param e the entity instance to evict
     */
    @Override
    public void evict(AbstractEntity<? extends Serializable> e) {
        try {
            final Session session = HibernateUtil.getCurrentSession();
            // Detaches e from the session, so later changes to it are not saved through this
            // session.
            session.evict(e);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Given a transient object, return a persistent object that uniquely 
     * represents the same row (same unique key).
     * 
     * @param e the entity instance to merge
     * @return the merged entity
     */
    @SuppressWarnings("unchecked")
    @Override
    public AbstractEntity<Serializable> merge(AbstractEntity<? extends Serializable> e) {
        try {
            final Session session = HibernateUtil.getCurrentSession();
            // Hibernate returns the managed copy and the argument stays detached, so callers must
            // use the return value.
            return (AbstractEntity<Serializable>) session.merge(e);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Lock an object using the Hibernate <code>lock</code> method.
     * 
     * @param e the entity to lock
     * @param lockMode the mode with which to lock
     */
    public void lock(AbstractEntity<? extends Serializable> e, LockMode lockMode) {
        // Not part of PersistenceService, so callers need this concrete type.
        try {
            final Session session = HibernateUtil.getCurrentSession();
            session.lock(e, lockMode);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        } 
    }

    /**
     * Given a persistent object, get the latest state freshly retrieved from
     * the persistent store.
     * 
     * @param e the entity to refresh
     */
    @Override
    public void refresh(AbstractEntity<? extends Serializable> e) {
        try {
            final Session session = HibernateUtil.getCurrentSession();
            session.refresh(e);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        } 
    }

    /**
     * Given a persistent object, get the latest state freshly retrieved from
     * the persistent store.
     * 
     * @param e the entity to refresh
     * @param lockMode the mode with which to lock
     */
    public void refresh(AbstractEntity<? extends Serializable> e, LockMode lockMode) {
        // Also outside the interface; lockMode is passed straight to Hibernate's refresh.
        try {
            final Session session = HibernateUtil.getCurrentSession();
            session.refresh(e, lockMode);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        } 
    }

    /**
     * Given an object type and identifier, get the latest state freshly retrieved from
     * the persistent store by getting the entity by ID.
     * 
     * @param e the entity to reload
     * @return the fresh copy of the entity
     */
    @Override
    public AbstractEntity<? extends Serializable> reload(AbstractEntity<? extends Serializable> e) {
        try {
            // Looks the entity up by its runtime class and id instead of refreshing e in place. A
            // null e ends up wrapped in PersistenceException.
            return AbstractEntity.getById(e.getClass(), e.getId());
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        } 
    }
}
