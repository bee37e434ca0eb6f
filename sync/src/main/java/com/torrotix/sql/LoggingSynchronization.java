/*
 * Passes JTA completion callbacks through to a wrapped Synchronization, logging each under the
 * XADataSourceAdapter logger category: a trace line on entry plus a debug line. LoggingTransaction
 * installs this wrapper around every synchronization registered through it.
 */
package com.torrotix.sql;

import javax.transaction.Synchronization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggingSynchronization implements Synchronization {
    /*-------------------------------------------------------------------------
     * Fields
     *-------------------------------------------------------------------------*/

    private static final Logger log =
        LoggerFactory.getLogger(XADataSourceAdapter.class);

    /**
     * Receives both callbacks, with the status passed through unchanged.
     */
    private final Synchronization delegate;

    /*-------------------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------------------*/

    /**
     * @param delegate the delegate Synchronization.
     */
    LoggingSynchronization(Synchronization delegate) {
        this.delegate = delegate;
    }

    /*-------------------------------------------------------------------------
     * Synchronization Methods
     *-------------------------------------------------------------------------*/

    /**
     * @see javax.transaction.Synchronization#afterCompletion(int).
     */
    @Override
    public void afterCompletion(int status) {
        if (log.isTraceEnabled()) {
            log.trace("afterCompletion()");
        }
        // The debug line follows the delegate call, so it is written only if the delegate's
        // afterCompletion returns without throwing.
        delegate.afterCompletion(status);
        if (log.isDebugEnabled()) {
            log.debug("After JTA Transaction completion");
        }
    }

    /**
     * @see javax.transaction.Synchronization#beforeCompletion().
     */
    @Override
    public void beforeCompletion() {
        if (log.isTraceEnabled()) {
            log.trace("beforeCompletion()");
        }
        // Here the debug line comes first, so it appears even when the delegate's beforeCompletion
        // throws.
        if (log.isDebugEnabled()) {
            log.debug("Before JTA Transaction completion");
        }
        delegate.beforeCompletion();
    }
}
