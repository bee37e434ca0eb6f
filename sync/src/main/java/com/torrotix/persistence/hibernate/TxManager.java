/*
 * Keeps one Hibernate session and physical transaction per thread, and lets nested begin and end
 * calls share them. A ThreadLocal holds each thread's TxState, which records the session guard,
 * the transaction, the nesting depth, whether a rollback is still needed, and queues of
 * pre-commit, post-commit and finally work. At depth zero, begin opens a session and a
 * transaction; at any other depth it only raises the depth. Commit acts only at depth one: it runs
 * the pre-commit work, commits, then runs the post-commit work. End lowers the depth, and at zero
 * it rolls back if nothing committed and then resets the state, which closes the session.
 */
package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;

public class TxManager {
    private static final Logger log = Logger.getLogger(TxManager.class);
    
    /**
     * Mutable transaction state for one thread, reached through the ThreadLocal. During
     * post-commit work it is exchanged with a temporary instance.
     */
    static class TxState {
        private TxManagerSessionGuard session;
        private Transaction tx;
        /**
         * Count of begin calls not yet matched by an end. 0 means nothing has begun, and 1 is the
         * outermost level, where commit really commits.
         */
        private int nesting;
        /**
         * Set true when a physical transaction begins and false right after a successful commit,
         * so end rolls back only uncommitted work.
         */
        private boolean needsRollback;
        /**
         * True while pre-commit work runs. The public methods check it and refuse begin, commit,
         * end and further pre-commit queuing from inside that work.
         */
        private boolean inPreCommitWork;
        /**
         * Stack traces of begin, commit and rollback calls, collected only while debug logging is
         * on. resetAndBugCheck dumps them to help locate an unbalanced call.
         */
        private List<Exception> eventPoints;
        private List<Runnable> preCommitWork;
        private List<Runnable> postCommitWork;
        private List<Runnable> finallyWork;
        
        void logEventPoint(String msg) {
            if (log.isDebugEnabled()) {
                if (eventPoints == null) {
                    eventPoints = new ArrayList<Exception>();
                }
                // Creating an Exception captures the caller's stack at this point without throwing
                // anything.
                eventPoints.add(new Exception(msg));
            }
        }
        void logBeginPoint() {
            logEventPoint("BEGIN POINT");
        }
        void logCommitPoint() {
            logEventPoint("COMMIT POINT");
        }
        void logRollbackPoint() {
            logEventPoint("ROLLBACK POINT");
        }
        /**
         * Clears every field except finallyWork before any cleanup, so the state is clean even if
         * the rollback or close below throws. It then rolls back an active transaction and closes
         * an open session. Any Throwable from that cleanup is swallowed and logged only at debug
         * level.
         */
        void reset() {
            if (log.isDebugEnabled()) {
                log.debug("Resetting TX state");
            }

            // Held in locals before the fields are cleared, so the cleanup below still has them.
            TxManagerSessionGuard localSession = session;
            Transaction localTx = tx;
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            if (log.isDebugEnabled() && (preCommitWork != null) && !preCommitWork.isEmpty()) {
                log.debug("Discarding pre-commit work that was not executed.");
            }
            preCommitWork = null;
            if (log.isDebugEnabled() && (postCommitWork != null) && !postCommitWork.isEmpty()) {
                log.debug("Discarding post-commit work that was not executed.");
            }
            postCommitWork = null;

            try {
                // The inner try makes sure the session is closed even when the rollback throws.
                try {
                    if (localTx != null) {
                        if (localTx.isActive()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Rolling back TX");
                            }
                            
                            localTx.rollback();
                        }
                    }
                }
                finally {
                    if (localSession != null) {
                        if (localSession.isOpen()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Closing session");
                            }
                            
                            localSession.close0();
                        }
                    }
                }
            }
            catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception in reset", e);
                }
            }
            finally {
                // Runs even if the cleanup failed. doFinallyWork empties finallyWork, which the
                // field clearing above leaves in place.
                doFinallyWork();
            }

        }
        boolean isActive() {
            // A closed session or an ended transaction counts as inactive even while the fields
            // are still set.
            return (session != null) && (tx != null) && session.isOpen() && tx.isActive();
        }
        /**
         * Used where the state is expected to be idle. An active transaction here means a begin
         * was left without its end, so it logs an error with the recorded event points and then
         * resets anyway.
         */
        void resetAndBugCheck() {
            if (isActive()) {
                log.error("BUG: TX is active", new Exception("STACKTRACE"));
                
                if (log.isDebugEnabled()) {
                    log.debug("Forcing TX termination");
                    if (eventPoints != null) {
                        log.debug("TX event points:");
                        for (Exception e : eventPoints) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                }
            }
            
            reset();
        }
        /**
         * Null work is ignored, and the list is created on first use. The same holds for the
         * post-commit and finally queues below.
         */
        void queuePreCommitWork(Runnable r) {
            if (r != null) {
                if (preCommitWork == null) {
                    preCommitWork = new ArrayList<Runnable>();
                }
                preCommitWork.add(r);
                
                if (log.isDebugEnabled()) {
                    log.debug("Queued pre-commit work: " + r);
                }
            }
        }
        void queuePostCommitWork(Runnable r) {
            if (r != null) {
                if (postCommitWork == null) {
                    postCommitWork = new ArrayList<Runnable>();
                }
                postCommitWork.add(r);
                
                if (log.isDebugEnabled()) {
                    log.debug("Queued post-commit work: " + r);
                }
            }
        }
        void queueFinallyWork(Runnable r) {
            if (r != null) {
                if (finallyWork == null) {
                    finallyWork = new ArrayList<Runnable>();
                }
                finallyWork.add(r);
                
                if (log.isDebugEnabled()) {
                    log.debug("Queued finally work: " + r);
                }
            }
        }
        /**
         * The queue is detached before it runs. If a Runnable throws, the remaining ones are
         * dropped, the flag is still cleared, and the exception reaches the committer before
         * tx.commit runs.
         */
        void doPreCommitWork() {
            inPreCommitWork = true;
            try {
                List<Runnable> localPreCommitWork = preCommitWork;
                preCommitWork = null;
                if (localPreCommitWork != null) {
                    for (Runnable r : localPreCommitWork) {
                        if (log.isDebugEnabled()) {
                            log.debug("Executing pre-commit work: " + r);
                        }
                        
                        r.run();
                    }
                }
            }
            finally {
                inPreCommitWork = false;
            }
        }
        /**
         * The committed state is parked in a temporary TxState by swap, so each Runnable starts
         * from an empty state and may begin and end its own transaction through this TxManager.
         * After each one, resetAndBugCheck closes whatever it left open. The final swap restores
         * the original session and transaction, even when a Runnable throws and stops the rest.
         */
        void doPostCommitWork() {
            List<Runnable> localPostCommitWork = postCommitWork;
            postCommitWork = null;
            if (localPostCommitWork != null) {
                TxState temp = new TxState();
                swap(temp);
                try {
                    for (Runnable r : localPostCommitWork) {
                        // Drops references only, with no rollback or close, so each Runnable
                        // starts from an empty state.
                        clear();
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Executing post-commit work: " + r);
                            }

                            r.run();
                        }
                        finally {
                            resetAndBugCheck();
                        }
                    }
                }
                finally {
                    temp.swap(this);
                }
            }
        }
        /**
         * Each Runnable runs in a cleared state and is reset afterwards, like post-commit work.
         * Here, though, an error is logged and the loop continues, so one failure does not skip
         * the rest. There is no swap, because this is reached from reset after the fields are
         * already cleared.
         */
        void doFinallyWork() {
            List<Runnable> localFinallyWork = finallyWork;
            finallyWork = null;
            if (localFinallyWork != null) {
                for (Runnable r : localFinallyWork) {
                    try {
                        clear();
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Executing finally work: " + r);
                            }

                            r.run();
                        }
                        finally {
                            resetAndBugCheck();
                        }
                    }
                    catch (Throwable t) {
                        log.error("Error running finally work", t);
                    }
                }
            }
        }
        /**
         * Exchanges every field with ts, so each object holds the other's former state. A second
         * swap restores both.
         */
        void swap(TxState ts) {
            TxManagerSessionGuard localSession = session;
            Transaction localTx = tx;
            int localNesting = nesting;
            boolean localNeedsRollback = needsRollback;
            boolean localInPreCommitWork = inPreCommitWork;
            List<Exception> localEventPoints = eventPoints;
            List<Runnable> localPreCommitWork = preCommitWork;
            List<Runnable> localPostCommitWork = postCommitWork;
            List<Runnable> localFinallyWork = finallyWork;
            
            session = ts.session;
            tx = ts.tx;
            nesting = ts.nesting;
            needsRollback = ts.needsRollback;
            inPreCommitWork = ts.inPreCommitWork;
            eventPoints = ts.eventPoints;
            preCommitWork = ts.preCommitWork;
            postCommitWork = ts.postCommitWork;
            finallyWork = ts.finallyWork;

            ts.session = localSession;
            ts.tx = localTx;
            ts.nesting = localNesting;
            ts.needsRollback = localNeedsRollback;
            ts.inPreCommitWork = localInPreCommitWork;
            ts.eventPoints = localEventPoints;
            ts.preCommitWork = localPreCommitWork;
            ts.postCommitWork = localPostCommitWork;
            ts.finallyWork = localFinallyWork;
        }
        /**
         * Unlike reset, it rolls back nothing, closes nothing and runs no queued work.
         */
        void clear() {
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            preCommitWork = null;
            postCommitWork = null;
            finallyWork = null;
        }
    }

    private final SessionFactory factory;
    /**
     * Each thread gets its own TxState the first time it calls get, through initialValue.
     */
    private final ThreadLocal<TxState> state;
    
    public TxManager(SessionFactory factory) {
        if (factory == null) {
            throw new NullPointerException();
        }

        this.factory = factory;
        this.state = new ThreadLocal<TxState>() {
            protected TxState initialValue() {
                return new TxState();
            }
        };
    }
    
    public void close() {
        factory.close();
    }

    /**
     * Returns true only when this call opened the session and physical transaction, and false when
     * it joined an active one. Example: outer begin gives true at depth 1; inner begin gives false
     * at depth 2; inner commit is skipped; inner end lowers the depth to 1; outer commit commits;
     * outer end lowers it to 0, skips rollback and closes the session.
     */
    public boolean begin() {
        TxState ts = state.get();
        
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        
        ts.logBeginPoint();
        
        final boolean result;
        if (!ts.isActive()) {
            // An inactive state with leftover fields means an earlier transaction was never ended,
            // so it is reported instead of being silently overwritten.
            if ((ts.session != null) ||
                (ts.tx != null) ||
                (ts.nesting != 0)
            ) {
                throw new RuntimeException("BUG: TX state is not clean");
            }

            if (log.isDebugEnabled()) {
                log.debug("Beginning TX");
            }

            if (log.isDebugEnabled()) {
                log.debug("Opening new session");
            }
            ts.session = new TxManagerSessionGuard(this, factory.openSession());
            if (!(ts.session.isOpen())) {
                throw new RuntimeException("New session not open");
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Getting current transaction");
            }
            ts.tx = ts.session.getTransaction0();
            if (ts.tx.isActive()) {
                throw new RuntimeException("BUG: TX already active");
            }
            
            boolean ok = false;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Beginning physical TX");
                }
                // Depth and needsRollback are set before tx.begin. If begin throws, the reset
                // below closes the session that was just opened.
                ts.nesting = 1;
                ts.needsRollback = true;
                ts.tx.begin();
                ok = true;
            }
            finally {
                if (!ok) {
                    ts.reset();
                }
            }
            
            result = true;
        }
        else {
            if (ts.nesting <= 0) {
                throw new RuntimeException("BUG: TX nesting level is invalid");
            }

            if (log.isDebugEnabled()) {
                log.debug("Beginning nested TX");
            }
            ts.nesting++;
            result = false;
        }
        
        return result;
    }
    
    /**
     * Discards whatever this thread had open, logging a bug if it was active, and then begins. A
     * successful call therefore always leaves a fresh transaction at depth 1.
     */
    public void forceBegin() {
        TxState ts = state.get();
        
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        
        state.get().resetAndBugCheck();
        begin();
    }
    
    public void commit() {
        TxState ts = state.get();
        
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        if (ts.nesting <= 0) {
            throw new RuntimeException("BUG: TX nesting level is invalid");
        }

        ts.logCommitPoint();
        
        // Only the outermost level commits. Inner commits do nothing and rely on the outer one.
        if (ts.nesting == 1) {
            doFinalCommit();
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Skipping commit: in nested TX");
            }
        }
    }
    
    /**
     * Pre-commit work runs before the commit, so it still writes into this transaction. If it or
     * the commit throws, needsRollback stays true and the caller's end rolls back. Post-commit
     * work runs after the flag is cleared, so an exception there does not undo the commit.
     */
    protected void doFinalCommit() {
        TxState ts = state.get();
        
        ts.doPreCommitWork();

        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }
        
        ts.tx.commit();
        
        if (log.isDebugEnabled()) {
            log.debug("TX committed without error");
        }

        ts.needsRollback = false;

        ts.doPostCommitWork();
    }

    public void end() {
        doEnd(false);
    }
    
    /**
     * Ends at any depth: doEnd(true) sets the depth to 0 and resets. The following
     * resetAndBugCheck then finds the state already cleared.
     */
    public void forceEnd() {
        doEnd(true);
        state.get().resetAndBugCheck();
    }
    
    public Session getSession() {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        return ts.session;
    }
    
    public boolean isActive() {
        TxState ts = state.get();
        return ts.isActive();
    }
    
    /**
     * Commits the physical transaction and starts a new one on the same session, leaving the
     * nesting depth unchanged. Unlike commit, it commits at any depth. Post-commit work has
     * swapped the state back by the time getTransaction0 is called, so ts.session is in place
     * again.
     */
    public void commitAndBegin() {
        TxState ts = state.get();
        
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }

        if (log.isDebugEnabled()) {
            log.debug("Committing and beginning TX");
        }

        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }
        ts.doPreCommitWork();
        ts.logCommitPoint();
        ts.tx.commit();

        ts.needsRollback = false;

        ts.doPostCommitWork();

        if (log.isDebugEnabled()) {
            log.debug("Getting current transaction");
        }
        ts.tx = ts.session.getTransaction0();
        if (ts.tx.isActive()) {
            throw new RuntimeException("BUG: TX already active");
        }
        if (log.isDebugEnabled()) {
            log.debug("Beginning physical TX");
        }
        ts.logBeginPoint();
        // Set again so that an end with no further commit rolls back the new transaction.
        ts.needsRollback = true;
        ts.tx.begin();
    }
    
    public void queuePreCommitWork(Runnable r) {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot queue pre-commit work in pre-commit work");
        }
        
        ts.queuePreCommitWork(r);
    }
    
    /**
     * Unlike pre-commit work, this may be queued from inside pre-commit work, because it runs only
     * after the commit.
     */
    public void queuePostCommitWork(Runnable r) {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        ts.queuePostCommitWork(r);
    }
    
    public void queueFinallyWork(Runnable r) {
        TxState ts = state.get();
        // Requires only a begun depth, not an active transaction. The work runs when the state is
        // next reset.
        if (ts.nesting <= 0) {
            throw new RuntimeException("TX not begun");
        }
        
        ts.queueFinallyWork(r);
    }
    
    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        TxState ts = state.get();
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        return ts.session.getExecutableCriteria0(detachedCriteria);
    }

    /**
     * A forced end sets the depth to 0 and logs a bug unless the depth was exactly 1. A normal end
     * decrements and throws if nothing was begun. Example: from depth 2 an end gives 1 with no
     * rollback; another end gives 0, which rolls back if nothing committed and then resets.
     */
    private void doEnd(boolean forced) {
        TxState ts = state.get();
        
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        
        ts.logRollbackPoint();

        if (forced) {
            if (ts.nesting != 1) {
                log.error("BUG: end() not paired with begin()", new Exception("STACKTRACE"));
            }
            ts.nesting = 0;
        }
        else {
            if (ts.nesting <= 0) {
                throw new RuntimeException("end() not paired with begin()");
            }
            ts.nesting--;
        }

        if (ts.nesting == 0) {
            try {
                if (ts.needsRollback && 
                    (ts.tx != null) && 
                    ts.tx.isActive()
                ) {
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Rolling back TX");
                        }
                        // Rollback errors are swallowed here, so the reset in the finally block
                        // still closes the session.
                        ts.tx.rollback();
                    }
                    catch (Throwable t) {
                        if (log.isDebugEnabled()) {
                            log.debug("Exception in rollback", t);
                        }
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Skipping rollback: not required");
                    }
                }
            }
            finally {
                // corrects any inconsistencies in TX state
                ts.reset();
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Skipping rollback: in nested TX");
            }
        }
    }
}
