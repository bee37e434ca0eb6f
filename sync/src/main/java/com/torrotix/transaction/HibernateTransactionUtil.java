/*
 * Runs transactions on the current Hibernate session's transaction and keeps per-transaction data
 * through TransactionBoundDataSynchronization. begin starts the transaction only when it is not
 * active. It registers a synchronization that gives the transaction an empty data map, dropped on
 * completion, and replays the values this thread bound with bindToAll. commit runs the shared
 * pre-commit hooks, commits, then runs the shared post-commit hooks and the calling thread's
 * one-shot hooks; rollback runs only the one-shot hooks. The hook sets belong to the instance and
 * are shared by every thread using it, so each is locked while it is used.
 */
package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;
import com.torrotix.persistence.hibernate.HibernateUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.Synchronization;

import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides managed transaction demarcation using Hibernate APIs.
 * 
 */
public class HibernateTransactionUtil implements TransactionUtil {

    /**
     * Logging instance.
     */
    private static final Logger log = LoggerFactory.getLogger(HibernateTransactionUtil.class);

    /**
     * Values bound with bindToAll, keyed by thread id; begin copies the calling thread's map into
     * each new transaction, and unbindFromAll removes a thread's entry once its map is empty.
     */
    private static ConcurrentMap<Long, Map<String, Object>> threadBoundTxData = new ConcurrentHashMap<Long, Map<String, Object>>();

    /*
     * Per-thread hooks run once after the next commit or rollback.
     */
    private static ThreadLocal transientPostCommitHooks = new ThreadLocal() {
        // Each thread starts with its own empty insertion-ordered set; commit and rollback remove
        // the thread-local value, so the next get yields a fresh set and hooks added while the old
        // ones run wait for the next completion.
        protected synchronized Object initialValue() {
            return new LinkedHashSet<TransientPostCommitHook>();
        }
    };

    /**
     * Runs before each commit in insertion order; adding the same Runnable twice keeps one copy.
     */
    private final Set<Runnable> preCommitHooks = new LinkedHashSet<Runnable>();

    /**
     * Runs after each successful commit in insertion order; a hook that throws is logged and the
     * rest still run.
     */
    private final Set<Runnable> postCommitHooks = new LinkedHashSet<Runnable>();

    /**
     * Hidden constructor.
     */
    HibernateTransactionUtil() {
        // hidden constructor.
    }

    public void addPreCommitHook(Runnable r) {
        synchronized (preCommitHooks) {
            preCommitHooks.add(r);
        }
    }

    public void addPostCommitHook(Runnable r) {
        synchronized (postCommitHooks) {
            postCommitHooks.add(r);
        }
    }

    /**
     * Only the calling thread's set receives the hook, so it runs once at that thread's next
     * commit or rollback.
     */
    public void addTransientPostCommitHook(TransientPostCommitHook r) {
        @SuppressWarnings("unchecked")
        Set<TransientPostCommitHook> hooks = (Set<TransientPostCommitHook>) transientPostCommitHooks.get();
        hooks.add(r);
    }

    /**
     * {@inheritDoc}
     */
    public void begin() {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        // An already active transaction is joined as-is: no new data map is registered and the
        // bound-to-all values are not replayed.
        if (!tx.isActive()) {
            tx.begin();
            // The synchronization's constructor stores an empty data map for tx and removes it
            // after completion.
            tx.registerSynchronization(new TransactionBoundDataSynchronization(tx));
            Long threadId = Thread.currentThread().getId();
            // Example: after bindToAll("user", u), every later begin on this thread makes
            // get("user") return u.
            Map<String, Object> threadMap = threadBoundTxData.get(threadId);
            if (threadMap != null) {
                Set<Map.Entry<String, Object>> entrySet = threadMap.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    bind(entry.getKey(), entry.getValue());
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("BEGIN TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }
    }

    /**
     * The value lives only until the current session transaction completes.
     */
    public void bind(String key, Object value) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        TransactionBoundDataSynchronization.bind(tx, key, value);
    }

    public Object unbind(String key) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        return TransactionBoundDataSynchronization.unbind(tx, key);
    }

    public Object get(String key) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        return TransactionBoundDataSynchronization.get(tx, key);
    }

    /**
     * putIfAbsent keeps an existing map so earlier keys survive, and bind puts the value into the
     * current transaction at once.
     */
    public void bindToAll(String key, Object value) {
        Long threadId = Thread.currentThread().getId();
        threadBoundTxData.putIfAbsent(threadId, new HashMap<String, Object>());
        Map<String, Object> bindMap = threadBoundTxData.get(threadId);
        bindMap.put(key, value);
        bind(key, value);
    }

    public void unbindFromAll(String key) {
        Long threadId = Thread.currentThread().getId();
        // A thread with no values bound to all gets an empty map, so only the transaction's data
        // is unbound.
        Map<String, Object> bindMap = threadBoundTxData.getOrDefault(threadId, new HashMap<String, Object>());
        bindMap.remove(key);
        if (bindMap.isEmpty()) {
            threadBoundTxData.remove(threadId);
        }
        unbind(key);
    }

    /**
     * {@inheritDoc}
     */
    public void commit() {
        // A pre-commit hook that throws ends the loop and propagates before the commit, leaving
        // the transaction uncommitted.
        synchronized (preCommitHooks) {
            for (Runnable r : preCommitHooks) {
                r.run();
            }
        }

        // If the commit throws, neither hook group below runs and the thread's one-shot hooks stay
        // queued for its next commit or rollback.
        HibernateUtil.getCurrentSession().getTransaction().commit();
        if (log.isDebugEnabled()) {
            log.debug("COMMIT TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }

        synchronized (postCommitHooks) {
            for (Runnable r : postCommitHooks) {
                try {
                    r.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing post-commit hooks after commit: " + e.getMessage(), e);
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        Set<TransientPostCommitHook> hooks = (Set<TransientPostCommitHook>) transientPostCommitHooks.get();
        // Removed before running, so a second commit on this thread does not run these hooks
        // again.
        transientPostCommitHooks.remove();
        if (hooks != null) {
            for (TransientPostCommitHook hook : hooks) {
                try {
                    // Set before run so the hook's isCommitted reports true.
                    hook.setCommitted(true);
                    hook.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing transient post-commit hooks after commit: " + e.getMessage(),
                                e);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void rollback() throws PersistenceException {
        try {
            Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
            tx.rollback();
            if (log.isDebugEnabled()) {
                log.debug("ROLLBACK TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
            }
        }
        finally {
            // In finally, so one-shot hooks run with committed false even when the rollback
            // throws; that exception still propagates afterwards.
            @SuppressWarnings("unchecked")
            Set<TransientPostCommitHook> hooks = (Set<TransientPostCommitHook>) transientPostCommitHooks.get();
            transientPostCommitHooks.remove();

            for (TransientPostCommitHook hook : hooks) {
                try {
                    hook.setCommitted(false);
                    hook.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing transient post-commit hooks after rollback: " + e.getMessage(),
                                e);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void rollback(Exception e) throws PersistenceException {
        long threadId = Thread.currentThread().getId();

        /*
         * The session is closed after the rollback if the failure came from
         * the database layer or if the rollback itself failed.
         */
        boolean mustCloseSession = false;

        // Unwraps one level: a PersistenceException wrapping a SQLException counts as a database
        // failure and sets mustCloseSession.
        Throwable cause = e;
        if (cause instanceof PersistenceException) {
            PersistenceException pe = (PersistenceException) cause;
            cause = pe.getCause();
        }

        if (cause instanceof JDBCException || cause instanceof HibernateException
                || cause instanceof SQLException) {
            mustCloseSession = true;
        }

        try {
            // A rollback failure is only logged, so the caller receives the original exception e.
            rollback();

            if (log.isInfoEnabled()) {
                log.info("Successfully rolled back transaction for Thread-" + threadId);
            }
        }
        catch (Exception rollbackException) {
            mustCloseSession = true;
            if (log.isErrorEnabled()) {
                log.error("Error rolling back database transaction " + "for Thread-" + threadId + ": "
                        + rollbackException.getMessage(), rollbackException);
            }
        }
        finally {
            if (mustCloseSession) {
                try {
                    HibernateUtil.getCurrentSession().close();
                }
                catch (Exception closeException) {
                    if (log.isErrorEnabled()) {
                        log.error("Unable to close the session: " + closeException.getMessage(), closeException);
                    }
                }
            }
        }

        // Always throws: e itself if it is already a PersistenceException, otherwise e wrapped in
        // one.
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        else {
            throw new PersistenceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isActive() {
        Session session = HibernateUtil.getCurrentSession();
        Transaction tx = session.getTransaction();
        return tx.isActive();
    }

    /**
     * {@inheritDoc}
     */
    public void registerSynchronization(Synchronization s) {
        Session session = HibernateUtil.getCurrentSession();
        Transaction tx = session.getTransaction();
        tx.registerSynchronization(s);
    }

    /**
     * {@inheritDoc}
     */
    public Object getTransaction() throws PersistenceException {
        Session session = HibernateUtil.getCurrentSession();
        return session.getTransaction();
    }

}
