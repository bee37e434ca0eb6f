/*
 * Decorates a JTA Transaction so that each operation is logged under the XADataSourceAdapter
 * logger category and then forwarded to the wrapped transaction. LoggingTransactionManager creates
 * these wrappers in getTransaction and unwraps them again in resume through getDelegate.
 * Synchronizations registered through a wrapper are themselves wrapped in LoggingSynchronization.
 * Equality and hashing follow the wrapped transaction, so fresh wrappers of one transaction act as
 * the same map key.
 */
package com.torrotix.sql;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Transaction which logs its operations.
 */
class LoggingTransaction implements Transaction {
    /*-------------------------------------------------------------------------
     * Fields
     *-------------------------------------------------------------------------*/
    private static final Logger log =
        LoggerFactory.getLogger(XADataSourceAdapter.class);

    private final Transaction delegate;
    
    /*-------------------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------------------*/

    /**
     * @param delegate The delegate Transaction.
     */
    LoggingTransaction(Transaction delegate) {

        this.delegate = delegate;
    }

    /**
     * Gives LoggingTransactionManager.resume the raw transaction, so the underlying manager
     * receives its own object rather than this wrapper.
     */
    Transaction getDelegate() {
        return delegate;
    }

    /*-------------------------------------------------------------------------
     * Transaction methods
     *-------------------------------------------------------------------------*/

    /**
     * @see javax.transaction.Transaction#commit().
     */
    @Override
    public void commit() 
            throws RollbackException, HeuristicMixedException, 
            HeuristicRollbackException, SystemException {
    
        if (log.isTraceEnabled()) {
            log.trace("commit()");
        }
        // The debug line follows the call, so a commit that throws, for example with
        // RollbackException, logs only the trace line.
        delegate.commit();
        if (log.isDebugEnabled()) {
            log.debug("Committed JTA Transaction");
        }
    }

    /**
     * @see javax.transaction.Transaction#delistResource(javax.transaction.xa.XAResource, int).
     */
    @Override
    public boolean delistResource(XAResource xaRes, int flag) 
            throws SystemException {
    
        if (log.isTraceEnabled()) {
            log.trace("delistResource()");
        }
        // The resource is logged through its toString; how the flag is handled is left wholly to
        // the delegate.
        if (log.isDebugEnabled()) {
            log.debug("Delisting XA Resource \"" + xaRes + "\"");
        }
        return delegate.delistResource(xaRes, flag);
    }

    /**
     * @see javax.transaction.Transaction#enlistResource(javax.transaction.xa.XAResource).
     */
    @Override
    public boolean enlistResource(XAResource xaRes) 
            throws RollbackException, SystemException {
    
        if (log.isDebugEnabled()) {
            log.debug("Enlisting XA Resource \"" + xaRes + "\"");
        }
        // Enlistment logs at debug level only. The delegate's boolean is returned as is, and
        // XADataSourceAdapter treats false as a failed enlistment.
        return delegate.enlistResource(xaRes);
    }

    /**
     * @see javax.transaction.Transaction#getStatus().
     */
    @Override
    public int getStatus() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("getStatus()");
        }
        return delegate.getStatus();
    }

    /**
     * @see javax.transaction.Transaction#registerSynchronization(javax.transaction.Synchronization).
     */
    @Override
    public void registerSynchronization(Synchronization synch) 
            throws RollbackException, SystemException {
   
        if (log.isTraceEnabled()) {
            log.trace("registerSynchronization()");
        }
        // The delegate holds the wrapper, not the caller's object, so both completion callbacks
        // are logged around the caller's synchronization.
        synch = new LoggingSynchronization(synch);
        delegate.registerSynchronization(synch);
    }

    /**
     * @see javax.transaction.Transaction#rollback().
     */
    @Override
    public void rollback() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("rollback()");
        }
        // As with commit, the debug line is written only if the delegate's rollback returns
        // normally.
        delegate.rollback();
        if (log.isDebugEnabled()) {
            log.debug("Rolled-back JTA Transaction");
        }
    }

    /**
     * @see javax.transaction.Transaction#setRollbackOnly().
     */
    @Override
    public void setRollbackOnly() throws SystemException {
        if (log.isTraceEnabled()) {
            log.trace("setRollbackOnly()");
        }
        delegate.setRollbackOnly();
    }

    /**
     * Wrappers of the same transaction are equal, since each getTransaction call makes a new one.
     */
    @Override
    public boolean equals(Object obj) {
        // XADataSourceAdapter keys its connection map by Transaction, so this equality lets a
        // later wrapper of the same transaction find the connection stored under an earlier one.
        return obj instanceof LoggingTransaction && delegate.equals(((LoggingTransaction) obj).delegate);
    }

    @Override
    public int hashCode() {
        // Matches equals: wrappers of one delegate hash alike, as a hashed map key requires.
        return delegate.hashCode();
    }
    
}
