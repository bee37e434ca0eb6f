/*
 * Decorates a JTA TransactionManager so that each call is logged under the XADataSourceAdapter
 * logger category and then forwarded to a delegate supplied through setDelegate. Transactions
 * handed out by getTransaction are wrapped in LoggingTransaction so work done on them is logged
 * too, and resume strips that wrapper again before the delegate sees it. Suspend returns the
 * delegate's transaction unwrapped, and resume also accepts that form as is.
 */
package com.torrotix.sql;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TransactionManager which logs its operations.
 */
public class LoggingTransactionManager implements TransactionManager {
    /*-------------------------------------------------------------------------
     * Fields
     *-------------------------------------------------------------------------*/
    private static final Logger log = LoggerFactory.getLogger(XADataSourceAdapter.class);

    /**
     * Set only through setDelegate and read by every TransactionManager method, so it must be set
     * before the first call; until then it is null.
     */
    private TransactionManager delegate;

    /*-------------------------------------------------------------------------
     * Public methods.
     *-------------------------------------------------------------------------*/

    /**
     * @param delegate the TransactionManager to delegate to.
     */
    public void setDelegate(TransactionManager delegate) {
        if (log.isTraceEnabled()) {
            log.trace("setDelegate");
        }
        // Replacing it later takes effect on the next call, since no method keeps its own copy.
        this.delegate = delegate;
    }

    /*-------------------------------------------------------------------------
     * TransactionManager Methods.
     *-------------------------------------------------------------------------*/

    /**
     * @see javax.transaction.TransactionManager#begin().
     */
    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (log.isTraceEnabled()) {
             log.trace("begin()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Beginning JTA Transaction");
        }
        // Begin and commit log their debug line before the delegate call, so the message appears
        // even when the delegate then throws, for example NotSupportedException for a nested
        // begin.
        delegate.begin();
    }

    /**
     * @see javax.transaction.TransactionManager#commit().
     */
    @Override
    public void commit() 
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException, 
        SystemException {
        
        if (log.isTraceEnabled()) {
            log.trace("commit()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Committing JTA Transaction");
        }
        // Commit exceptions such as RollbackException or the heuristic ones pass through to the
        // caller unchanged.
        delegate.commit();
    }

    /**
     * @see javax.transaction.TransactionManager#getStatus().
     */
    @Override
    public int getStatus() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("getStatus()");
        }
        // Logged at trace level only; XADataSourceAdapter compares this result with
        // STATUS_NO_TRANSACTION to decide whether to begin.
        return delegate.getStatus();
    }

    /**
     * @see javax.transaction.TransactionManager#getTransaction().
     */
    @Override
    public Transaction getTransaction() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("getTransaction()");
        }
        // Each call returns a new wrapper around the delegate's current transaction, so operations
        // made through the result are logged. With no transaction the result is null.
        Transaction tx = delegate.getTransaction();
        return tx == null ? null : new LoggingTransaction(tx);
    }

    /**
     * @see javax.transaction.TransactionManager#resume(javax.transaction.Transaction).
     */
    @Override
    public void resume(Transaction transaction) 
        throws InvalidTransactionException, SystemException {
        
        if (log.isTraceEnabled()) {
            log.trace("resume()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Resuming JTA Transaction");
        }
        Transaction tx = transaction;
        if (transaction instanceof LoggingTransaction) {
            // A LoggingTransaction from getTransaction is unwrapped so the delegate resumes its
            // own transaction object; anything else, including the raw result of suspend or null,
            // is passed on as given.
            tx = ((LoggingTransaction) transaction).getDelegate();
        }
        delegate.resume(tx);
    }

    /**
     * @see javax.transaction.TransactionManager#rollback().
     */
    @Override
    public void rollback() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("rollback()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Rolling-back JTA Transaction");
        }
        // Like begin and commit, the debug line comes before this call and so is written even if
        // rollback fails.
        delegate.rollback();
    }

    /**
     * @see javax.transaction.TransactionManager#setRollbackOnly().
     */
    @Override
    public void setRollbackOnly() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("setRollbackOnly()");
        }
        // Logged at trace level only, unlike rollback, which also logs at debug level.
        delegate.setRollbackOnly();
    }

    /**
     * @see javax.transaction.TransactionManager#setTransactionTimeout(int).
     */
    @Override
    public void setTransactionTimeout(int timeout) throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("setTransactionTimeout()");
        }
        // The timeout value itself is not logged; it reaches the delegate unchanged.
        delegate.setTransactionTimeout(timeout);
    }

    /**
     * @see javax.transaction.TransactionManager#suspend().
     */
    @Override
    public Transaction suspend() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("suspend()");
        }
        if (log.isDebugEnabled()) {
            log.debug("Suspending JTA Transaction");
        }
        // Returned unwrapped, so operations on the suspended transaction are not logged; it can be
        // given straight back to resume.
        return delegate.suspend();
    }
    
}
