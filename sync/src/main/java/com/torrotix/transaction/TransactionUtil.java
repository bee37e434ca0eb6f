package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;

import javax.transaction.Synchronization;

/**
 * This interface defines the contract for general transaction demarcation.
 */
public interface TransactionUtil {

    /**
     * Commits the transaction.
     * 
     * @throws PersistenceException
     */
    void commit() throws PersistenceException;

    /**
     * The hook stays registered and runs before every later commit on every thread.
     */
    void addPreCommitHook(Runnable hook);

    void addPostCommitHook(Runnable hook);

    /**
     * The hook runs once after the calling thread's next commit or rollback, with isCommitted()
     * set to match.
     */
    void addTransientPostCommitHook(TransientPostCommitHook hook);

    /**
     * Begins the transaction.
     * 
     * @throws PersistenceException
     */
    void begin() throws PersistenceException;

    /**
     * Roll back the transaction.
     * 
     * @throws PersistenceException
     */
    void rollback() throws PersistenceException;

    /**
     * Rolls back the transaction.
     * 
     * @param e The exception to process rollback
     * @throws PersistenceException
     */
    void rollback(Exception e) throws PersistenceException;

    void registerSynchronization(Synchronization sync) throws PersistenceException;

    /**
     * Binds the value to the current transaction and to each transaction begun later on this
     * thread.
     */
    void bindToAll(String key, Object value);

    void unbindFromAll(String key);

    void bind(String key, Object value);

    Object unbind(String key);

    Object get(String key);

    /**
     * Returns true if there is a current transaction.
     * 
     * @return boolean True if transaction is active.
     * @throws PersistenceException
     */
    boolean isActive() throws PersistenceException;

    /**
     * Gets the underlying framework transaction instance.
     * 
     * @return The current transaction.
     * @throws PersistenceException
     */
    Object getTransaction() throws PersistenceException;
}
