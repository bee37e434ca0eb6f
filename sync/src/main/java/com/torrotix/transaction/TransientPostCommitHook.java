/*
 * A Runnable that is told through setCommitted, before run, whether the transaction committed or
 * rolled back.
 */
package com.torrotix.transaction;

public abstract class TransientPostCommitHook implements Runnable {
    private boolean txCommitted;

    public final boolean isCommitted() {
        return txCommitted;
    }

    public final boolean isRolledBack() {
        return !txCommitted;
    }

    public final void setCommitted(boolean txCommitted) {
        this.txCommitted = txCommitted;
    }
}
