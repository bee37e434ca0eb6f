/*
 * Runs transactions through the JTA UserTransaction and TransactionManager looked up in JNDI when
 * the instance is built. begin starts a transaction only when the thread has none. It registers a
 * TransactionBoundDataSynchronization so per-transaction data lives until completion, and it
 * replays the thread's bindToAll values from a thread-local map. commit runs the shared pre-commit
 * hooks, commits, waits briefly for the thread's transaction to clear, then runs the shared
 * post-commit hooks. Failures from the JTA calls are wrapped in PersistenceException, while one
 * already of that type passes through unwrapped.
 */
package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides demarcation using JTA APIs.
 * 
 */
public class JTATransactionUtil implements TransactionUtil {

    /**
     * Name used to access a JNDI-managed UserTransaction.
     */
    private static final String USER_TRANSACTION_NAME = "java:comp/UserTransaction";

    /**
     * Name used to access a JNDI-managed TransactionManager.
     */
    private static final String TRANSACTION_MANAGER_NAME = "java:comp/TransactionManager";

    /**
     * Logging instance.
     */
    private static final Logger log = LoggerFactory.getLogger(JTATransactionUtil.class);

    /**
     * Thread-local map to hold values bound to all transactions upon
     * transaction synchronization.
     */
    @SuppressWarnings("unchecked")
    private static ThreadLocal txDataMap = new ThreadLocal() {
        // Each thread gets its own map of values bound with bindToAll; begin and
        // TransactionBoundDataSynchronization copy it into each new transaction's data.
        protected synchronized Object initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /**
     * Shared by every thread using this instance, so access is synchronized on the set; runs in
     * insertion order before each commit.
     */
    private final Set<Runnable> preCommitHooks = new LinkedHashSet<Runnable>();

    /**
     * Runs after the commit completes; an exception here is not wrapped and skips the remaining
     * hooks.
     */
    private final Set<Runnable> postCommitHooks = new LinkedHashSet<Runnable>();

    /**
     * Reference to the TransactionManager used by JTA.
     */
    private TransactionManager transactionManager;

    /**
     * Reference to the UserTransaction used by JTA.
     */
    private UserTransaction userTransaction;

    /**
     * Both lookups happen once; a NamingException from either aborts construction.
     */
    JTATransactionUtil() throws NamingException {
        Context context = new InitialContext();
        this.transactionManager = (TransactionManager) context.lookup(TRANSACTION_MANAGER_NAME);
        this.userTransaction = (UserTransaction) context.lookup(USER_TRANSACTION_NAME);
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

    public void addTransientPostCommitHook(TransientPostCommitHook r) {
        throw new UnsupportedOperationException("The addTransientPostCommitHook method is not currently impelemented.");
    }

    /**
     * Returns the UserTransaction looked up at construction.
     * 
     * @return a UserTransaction instance.
     */
    public UserTransaction getUserTransaction() {
        return this.userTransaction;
    }

    /**
     * Returns the TransactionManager looked up at construction.
     * 
     * @return a TransactionManager instance.
     */
    public TransactionManager getTransactionManager() {
        return this.transactionManager;
    }

    /**
     * Enlists a XAResource for transaction demarcation, beginning a
     * transaction if none is active.
     * 
     * @param resource the resource to enlist
     * @return true if the resource was enlisted
     * @throws PersistenceException
     */
    public boolean enlistXAResource(XAResource resource) throws PersistenceException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Enlisting resource '" + resource.toString() + "' in XA transaction.");
            }

            // Starts a transaction only if the thread has none, so a resource can be enlisted
            // without calling begin first.
            begin();

            Transaction tx = getJTATransaction();
            return tx.enlistResource(resource);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public boolean delistXAResource(XAResource resource, int flags) throws PersistenceException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Delisting resource '" + resource.toString() + "' from XA transaction.");
            }

            // No begin here: delisting targets the transaction the thread already has, and flags
            // is passed unchanged to delistResource.
            Transaction tx = getJTATransaction();
            return tx.delistResource(resource, flags);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the transaction the TransactionManager associates with the calling thread; checked
     * failures become PersistenceException.
     */
    public Transaction getJTATransaction() throws PersistenceException {
        try {
            TransactionManager txm = getTransactionManager();
            return txm.getTransaction();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns a javax.transaction.Status code such as STATUS_ACTIVE or STATUS_NO_TRANSACTION.
     */
    public int getTransactionStatus() throws PersistenceException {
        try {
            UserTransaction utx = getUserTransaction();
            return utx.getStatus();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isActive() throws PersistenceException {
        try {
            // Only STATUS_ACTIVE counts; a transaction marked for rollback or already committing
            // reports false.
            return getTransactionStatus() == Status.STATUS_ACTIVE;
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void begin() throws PersistenceException {
        try {
            UserTransaction utx = getUserTransaction();

            // Any other status, such as STATUS_ACTIVE or STATUS_MARKED_ROLLBACK, keeps the
            // existing transaction and skips both the data setup and the log line.
            if (utx.getStatus() == Status.STATUS_NO_TRANSACTION) {
                utx.begin();
                // The new transaction gets its data entry, dropped on completion, and the values
                // this thread bound to all transactions.
                Transaction tx = getJTATransaction();
                tx.registerSynchronization(new TransactionBoundDataSynchronization(tx));
                for (Map.Entry<String, Object> entry : getTxDataMap().entrySet()) {
                    bind(entry.getKey(), entry.getValue());
                }

                if (log.isDebugEnabled()) {
                    log.debug("BEGIN TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
                }
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void commit() throws PersistenceException {
        try {
            // A pre-commit hook that throws aborts before utx.commit; a RuntimeException other
            // than PersistenceException reaches the caller wrapped in one.
            synchronized (preCommitHooks) {
                for (Runnable r : preCommitHooks) {
                    r.run();
                }
            }

            UserTransaction utx = getUserTransaction();
            utx.commit();
            if (log.isDebugEnabled()) {
                log.debug("COMMIT TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
            }

            try {
                // If the thread's association is not cleared at once, status is polled every 500
                // ms until it reads STATUS_NO_TRANSACTION, the thread is interrupted or 5000 ms
                // have passed, which allows about ten polls.
                int status = utx.getStatus();

                if (status != Status.STATUS_NO_TRANSACTION) {
                    long currentTime = System.currentTimeMillis();
                    long waitTime = currentTime + 5000;

                    do {
                        Thread.sleep(500);

                        currentTime = System.currentTimeMillis();
                        status = getTransactionStatus();

                        if (log.isDebugEnabled()) {
                            log.debug("TRANSACTION STATUS = '" + status + "', " + "[Thread-"
                                    + Thread.currentThread().getId() + "].");
                        }
                    } while (!Thread.interrupted() && currentTime < waitTime && status != Status.STATUS_NO_TRANSACTION);
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that the sleep cleared, so callers still see the
                // interruption; the commit itself has already succeeded.
                Thread.currentThread().interrupt();

                if (log.isDebugEnabled()) {
                    log.debug("Thread interrupted while waiting for transaction to commit.");
                }

                if (log.isWarnEnabled() && getTransactionStatus() != Status.STATUS_NO_TRANSACTION) {
                    log.warn("Thread-" + Thread.currentThread().getId() + ", was" + "interrupted while waiting for "
                            + "transaction cleanup.");
                }
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }

        // Reached only when the commit and the wait above did not throw.
        synchronized (postCommitHooks) {
            for (Runnable r : postCommitHooks) {
                r.run();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void rollback() throws PersistenceException {
        try {
            UserTransaction utx = getUserTransaction();
            // A checked failure, or an IllegalStateException when the thread has no transaction,
            // becomes PersistenceException, so the debug line is logged only after a successful
            // rollback.
            utx.rollback();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
        if (log.isDebugEnabled()) {
            log.debug("ROLLBACK TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void rollback(Exception e) throws PersistenceException {

        // Rollback failures are logged and swallowed so the caller receives the original
        // exception; no other cleanup is done.
        try {
            rollback();
        }
        catch (Exception rbe) {
            if (log.isErrorEnabled()) {
                log.error("ROLLBACK TRANSACTION FAILED! [Thread-" + Thread.currentThread().getId() + "]: "
                        + rbe.toString(), rbe);
            }
        }

        // Always throws, either e itself or e wrapped in a PersistenceException.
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
    public void registerSynchronization(Synchronization s) throws PersistenceException {
        try {
            Transaction tx = getJTATransaction();
            tx.registerSynchronization(s);
        }
        catch (IllegalStateException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Binds on the thread's current JTA transaction; one without a data entry first gets a
     * synchronization registered by TransactionBoundDataSynchronization.
     */
    public void bind(String key, Object value) {
        Transaction tx = getJTATransaction();
        TransactionBoundDataSynchronization.bind(tx, key, value);
    }

    public Object unbind(String key) {
        Transaction tx = getJTATransaction();
        return TransactionBoundDataSynchronization.unbind(tx, key);
    }

    public Object get(String key) {
        Transaction tx = getJTATransaction();
        return TransactionBoundDataSynchronization.get(tx, key);
    }

    public void bindToAll(String key, Object value) {

        // The thread-local copy makes the value appear in every transaction begun later on this
        // thread, and bind also sets it in the current one.
        Map<String, Object> txData = getTxDataMap();
        txData.put(key, value);
        bind(key, value);
    }

    public void unbindFromAll(String key) {

        // Removes the value both from later transactions and from the current one.
        Map<String, Object> txData = getTxDataMap();
        txData.remove(key);
        unbind(key);
    }

    /**
     * Returns the thread's live map rather than a copy, so changes through it affect later begins.
     */
    public Map<String, Object> getTxDataMap() {
        return (Map<String, Object>) txDataMap.get();
    }

    public Object getTransaction() throws PersistenceException {
        try {
            return getJTATransaction();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

}
