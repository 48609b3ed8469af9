/*
 * Runs Hibernate work in per-thread transactions that nest by counting. The first begin() on a
 * thread opens a session and a physical transaction, later begin() calls only raise a nesting
 * count, and end() lowers it. Only a commit() made at depth one reaches the database. commit()
 * never lowers the count, so the expected order is begin(), commit(), end(): at zero, end() rolls
 * back whatever was not committed, closes the session and then runs queued finally work. All
 * per-thread data sits in a TxState held in a ThreadLocal, so one manager can serve many threads.
 * Pre-commit work runs just before the physical commit, and post-commit work runs right after it
 * on a fresh state.
 */
package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.resource.transaction.spi.TransactionStatus;

public class TxManager extends TxManagerReference {
    /**
     * Its debug level also turns on the recording of begin, commit and rollback call sites, which
     * resetAndBugCheck prints.
     */
    private static final Logger log = Logger.getLogger(TxManager.class);

    /**
     * Sessions are opened from this factory only in begin(); close() closes it without ending any
     * thread's transaction first.
     */
    private final SessionFactory factory;

    /**
     * Each thread gets its own TxState, created lazily on its first get(), so nesting counts and
     * sessions are never shared between threads.
     */
    private final ThreadLocal<TxState> state = new ThreadLocal<TxState>() {
        @Override
        protected TxState initialValue() {
            return new TxState();
        }};

    /**
     * Mutable holder for the current session, transaction, nesting depth and queued work; swap()
     * and clear() move or drop all ten fields together, so a new field has to be added to both of
     * them as well as to reset().
     */
    static class TxState {
        private TxManagerSessionGuard session;
        private Transaction tx;
        /**
         * Number of begin() calls not yet matched by end(); 0 means no transaction, and 1 means
         * only the outer one is open.
         */
        private int nesting;
        /**
         * True from the moment a physical transaction begins until its commit returns, so
         * reset(TxState) knows whether it still has to roll back.
         */
        private boolean needsRollback;
        /**
         * Set while pre-commit work runs; it blocks changes to the outer transaction and blocks
         * queuing more pre-commit work.
         */
        private boolean inPreCommitWork;
        /**
         * Exceptions that are never thrown and serve only as stack-trace snapshots of begin,
         * commit and rollback calls, kept at debug level to diagnose a transaction left open.
         */
        private List<Exception> eventPoints;
        private List<Runnable> preCommitWork;
        private List<Runnable> postCommitWork;
        private List<Runnable> finallyWork;
        /**
         * Weak keys let an entry go once its SessionLocal is no longer referenced elsewhere;
         * reset() drops the whole map when the session ends.
         */
        private WeakHashMap<SessionLocal<?>, Object> sessionLocalMap;

        /**
         * Creating the Exception captures the caller's stack trace; nothing is recorded unless
         * debug logging is on, and the list keeps growing until reset().
         */
        void logEventPoint(String msg) {
            if (log.isDebugEnabled()) {
                if (eventPoints == null) {
                    eventPoints = new ArrayList<Exception>();
                }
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
         * Returns the state to empty and releases the session even if parts of the cleanup fail:
         * the fields are cleared first, then the transaction is rolled back if still ACTIVE, the
         * session is closed, and finally work runs last.
         */
        void reset() {
            if (log.isDebugEnabled()) {
                log.debug("Resetting TX state");
            }

            /* Keep references to resources so we can still free them if something fails */
            TxManagerSessionGuard localSession = session;
            Transaction localTx = tx;

            /* Initial clean up */
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            sessionLocalMap = null;
            if (log.isDebugEnabled() && preCommitWork != null && !preCommitWork.isEmpty()) {
                log.debug("Discarding pre-commit work that was not executed.");
            }
            // Pre- and post-commit work still queued here never ran, and it is discarded;
            // finallyWork is left in place for doFinallyWork below.
            preCommitWork = null;
            if (log.isDebugEnabled() && postCommitWork != null && !postCommitWork.isEmpty()) {
                log.debug("Discarding post-commit work that was not executed.");
            }
            postCommitWork = null;

            /* Free resources - finally doFinallyWork() */
            try {
                try {
                    // Rolls back on ACTIVE status alone, without consulting needsRollback; a
                    // committed transaction no longer reports ACTIVE, so it is left alone.
                    if (localTx != null && localTx.getStatus() == TransactionStatus.ACTIVE) {
                        if (log.isDebugEnabled()) {
                            log.debug("Rolling back TX");
                        }
                        localTx.rollback();
                    }
                } finally {
                    // The nested finally closes the session even when the rollback throws.
                    if (localSession != null && localSession.isOpen()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Closing session");
                        }
                        localSession.close0();
                    }
                }
            } catch (Throwable e) {
                /* We're not allowed to throw exceptions here */
                if (log.isDebugEnabled()) {
                    log.debug("Exception in reset", e);
                }
            } finally {
                // Finally work runs after the session is closed and even when cleanup threw, each
                // item on a cleared state.
                doFinallyWork();
            }
        }

        /**
         * Requires an open session and an ACTIVE transaction; after a final commit the session is
         * still open, but this returns false until end() resets the state.
         */
        boolean isActive() {
            return session != null && tx != null
                && session.isOpen() && tx.getStatus() == TransactionStatus.ACTIVE;
        }

        /**
         * Called where the state is expected to be idle. An active transaction here means a
         * begin() without its end(); it is logged along with the recorded event points, and the
         * state is reset anyway.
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
         * Null runnables are ignored, and the list is created on first use, so an idle state holds
         * no lists.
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

        /**
         * Same as queuePreCommitWork, but the work runs only after a successful physical commit.
         */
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

        /**
         * Finally work survives commits, including commitAndBegin, and runs only when reset() is
         * reached, whether the transaction committed or rolled back.
         */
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
         * Runs the queued items in order while inPreCommitWork blocks changes to the outer
         * transaction. Each item may open nested transactions but must leave nesting where it
         * found it. For example, at nesting 1 an item calling begin(), commit(), end() moves
         * nesting to 2, keeps it at 2, then brings it back to 1 and passes the check; leaving out
         * end() leaves 2 and throws.
         */
        void doPreCommitWork() {
            int originalNesting = nesting;
            inPreCommitWork = true;

            try {
                // The list is detached before running, so this loop never sees items added
                // meanwhile; TxManager.queuePreCommitWork refuses them while the flag is set.
                List<Runnable> localPreCommitWork = preCommitWork;
                preCommitWork = null;
                if (localPreCommitWork != null) {
                    for (Runnable r : localPreCommitWork) {
                        if (log.isDebugEnabled()) {
                            log.debug("Executing pre-commit work: " + r);
                        }
                        r.run();

                        if (originalNesting != nesting) {
                            throw new RuntimeException("BUG: TX nesting level is unbalanced in pre-commit work");
                        }
                    }
                }
            } finally {
                inPreCommitWork = false;
            }
        }

        /**
         * Parks the committed state in a temporary TxState and runs each item on a cleared state,
         * so an item may call begin() and get its own session and transaction. resetAndBugCheck
         * after each item closes whatever that item left open, and the final swap restores the
         * parked state.
         */
        void doPostCommitWork() {
            List<Runnable> localPostCommitWork = postCommitWork;
            // Detached before the swap, so the parked state carries no post-commit work and each
            // item runs once.
            postCommitWork = null;
            if (localPostCommitWork != null) {
                TxState temp = new TxState();
                swap(temp);
                try {
                    for (Runnable r : localPostCommitWork) {
                        /* Clear the TX state */
                        clear();
                        try {
                            /* Run the post-commit work as if the constructing TX were committed */
                            if (log.isDebugEnabled()) {
                                log.debug("Executing post-commit work: " + r);
                            }
                            r.run();
                        } finally {
                            /* Clean up potential dangling resources */
                            resetAndBugCheck();
                        }
                    }
                } finally {
                    // Afterwards the manager's state is the original one again, and temp holds the
                    // last item's already reset state.
                    temp.swap(this);
                }
            }
        }

        /**
         * Each item runs on a cleared state, like post-commit work. Failures are logged and
         * swallowed because this is reached from reset(), which must not throw, and one failing
         * item does not stop the rest.
         */
        void doFinallyWork() {
            List<Runnable> localFinallyWork = finallyWork;
            finallyWork = null;
            if (localFinallyWork != null) {
                for (Runnable r : localFinallyWork) {
                    try {
                        /* Clear the TX state */
                        clear();
                        try {
                            /* Run the finally work with a clean TX state */
                            if (log.isDebugEnabled()) {
                                log.debug("Executing finally work: " + r);
                            }
                            r.run();
                        } finally {
                            /* Clean up potential dangling resources */
                            resetAndBugCheck();
                        }
                    } catch (Throwable t) {
                        /* Cannot generate exceptions from here */
                        log.error("Error running finally work", t);
                    }
                }
            }
        }

        /**
         * Exchanges every field with ts and leaves both objects usable; this parks and restores
         * the state around post-commit work without copying any list.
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
            WeakHashMap<SessionLocal<?>, Object> localSessionLocalMap = sessionLocalMap;

            session = ts.session;
            tx = ts.tx;
            nesting = ts.nesting;
            needsRollback = ts.needsRollback;
            inPreCommitWork = ts.inPreCommitWork;
            eventPoints = ts.eventPoints;
            preCommitWork = ts.preCommitWork;
            postCommitWork = ts.postCommitWork;
            finallyWork = ts.finallyWork;
            sessionLocalMap = ts.sessionLocalMap;

            ts.session = localSession;
            ts.tx = localTx;
            ts.nesting = localNesting;
            ts.needsRollback = localNeedsRollback;
            ts.inPreCommitWork = localInPreCommitWork;
            ts.eventPoints = localEventPoints;
            ts.preCommitWork = localPreCommitWork;
            ts.postCommitWork = localPostCommitWork;
            ts.finallyWork = localFinallyWork;
            ts.sessionLocalMap = localSessionLocalMap;
        }

        /**
         * Drops all references without rolling back or closing anything; callers use it only after
         * swap() has parked the resources or reset() has released them.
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
            sessionLocalMap = null;
        }

        /**
         * May return null when nothing has been stored for the current session;
         * initSessionLocalMap creates the map on demand.
         */
        Map<SessionLocal<?>,Object> getSessionLocalMap() {
            return sessionLocalMap;
        }

        Map<SessionLocal<?>,Object> initSessionLocalMap() {
            if (sessionLocalMap == null) {
                sessionLocalMap = new WeakHashMap<SessionLocal<?>,Object>();
            }
            return sessionLocalMap;
        }

        /**
         * Depends only on an open session, not on transaction status, so session-local values stay
         * reachable between a final commit and end().
         */
        boolean isSessionLocalStorageActive() {
            return session != null && session.isOpen();
        }
    }

    /**
     * Rejecting a null factory here means close() and begin() need no null check.
     */
    public TxManager(
            SessionFactory factory) {

        if (factory == null) {
            throw new NullPointerException();
        }

        this.factory = factory;
    }

    @Override
    public void close() {
        /* Close the factory */
        factory.close();
    }

    /**
     * Returns true when this call started the physical transaction and false when it only deepened
     * the nesting. For example, the first begin() on a thread returns true with nesting 1, and a
     * second returns false with nesting 2.
     */
    @Override
    public boolean begin() {
        TxState ts = state.get();
        boolean result;

        ts.logBeginPoint();

        // When not active, any leftover session, transaction or nesting breaks the expected order.
        // For example, a final commit() whose end() was never called leaves an open session
        // holding a committed transaction. The state is cleared before the error, so the next
        // begin() can succeed.
        if (!ts.isActive()) {
            /* Check invariants */
            if (ts.session != null || ts.tx != null || ts.nesting != 0) {
                reset(ts);
                throw new RuntimeException("BUG: TX state is not clean");
            }

            if (log.isDebugEnabled()) {
                log.debug("Beginning TX");
            }

            /* Create a session */
            if (log.isDebugEnabled()) {
                log.debug("Opening new session");
            }
            // The raw session is wrapped in TxManagerSessionGuard, and that wrapper is what
            // getSession() hands out.
            ts.session = new TxManagerSessionGuard(this, factory.openSession());
            if (!ts.session.isOpen()) {
                reset(ts);
                throw new RuntimeException("New session not open");
            }

            /* Begin a transaction */
            if (log.isDebugEnabled()) {
                log.debug("Getting current transaction");
            }
            ts.tx = ts.session.getTransaction0();
            if (ts.tx.getStatus() == TransactionStatus.ACTIVE) {
                reset(ts);
                throw new RuntimeException("BUG: TX already active");
            }

            boolean ok = false;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Beginning physical TX");
                }
                // Nesting and needsRollback are set before tx.begin(), so the state already
                // describes an open transaction; if begin() throws, the finally block resets the
                // state and the exception propagates.
                ts.nesting = 1;
                ts.needsRollback = true;
                ts.tx.begin();

                ok = true;
            } finally {
                if (!ok) {
                    ts.reset();
                }
            }

            result = true;
        } else {
            /* Check invariants */
            if (ts.nesting <= 0) {
                // Active but with nesting at zero or below means the counter disagrees with the
                // session; the state is left untouched.
                throw new RuntimeException("BUG: TX nesting level is invalid");
            }

            if (log.isDebugEnabled()) {
                log.debug("Beginning nested TX");
            }

            // A nested begin() only counts; it shares the outer session and transaction.
            ts.nesting++;

            result = false;
        }

        return result;
    }

    /**
     * Discards whatever this thread had, logging a bug if a transaction was still active and
     * rolling it back, then begins a new physical transaction. It is refused during pre-commit
     * work because that would tear down the transaction being committed.
     */
    @Override
    public void forceBegin() {
        TxState ts = state.get();

        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }

        state.get().resetAndBugCheck();
        begin();
    }

    /**
     * Only the commit at nesting 1 reaches the database. A nested commit only logs and leaves the
     * count unchanged, so the outer caller's commit() decides the outcome and every begin() still
     * needs its own end(). Inside pre-commit work, only such nested commits are allowed.
     */
    @Override
    public void commit() {
        TxState ts = state.get();

        /* Check whether there is an active transaction */
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        /* 1. If we're in pre-commit work, only nested transactions can be committed */
        /* 2. We can commit only if there is an outstanding begin() */
        if (ts.inPreCommitWork && ts.nesting <= 1) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }
        if (ts.nesting <= 0) {
            throw new RuntimeException("BUG: TX nesting level is invalid");
        }

        ts.logCommitPoint();

        /* If this will be the final commit, perform required steps in order */
        if (ts.nesting == 1) {
            doFinalCommit();
        } else {
            /* Just leave the transaction state for another current or future invocation */
            if (log.isDebugEnabled()) {
                log.debug("Skipping commit: in nested TX");
            }
        }
    }

    /**
     * Pre-commit work runs first, and an exception from it skips the commit. needsRollback is
     * cleared only after tx.commit() returns, so a failed commit is rolled back by the later
     * end(). Post-commit work runs last while the committed state is parked.
     */
    protected void doFinalCommit() {
        TxState ts = state.get();

        ts.doPreCommitWork();

        /* Commit the final transaction */
        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }
        ts.tx.commit();
        if (log.isDebugEnabled()) {
            log.debug("TX committed without error");
        }

        /* If we got to this point, the commit has succeeded w/o error */
        ts.needsRollback = false;

        ts.doPostCommitWork();
    }

    /**
     * Lowers the nesting count; at zero the transaction is rolled back unless already committed,
     * the session is closed and finally work runs.
     */
    @Override
    public void end() {
        doEnd(false);
    }

    /**
     * Ends the transaction at any depth, logging a bug when it was nested.
     */
    @Override
    public void forceEnd() {
        doEnd(true);

        // By now doEnd has reset the state, so this finds nothing active and only runs the reset
        // again on an empty state.
        state.get().resetAndBugCheck();
    }

    /**
     * Hands out the guard wrapper rather than the raw session; it is unavailable between a final
     * commit and end().
     */
    @Override
    public Session getSession() {
        TxState ts = state.get();

        /* Return the current session */
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        return ts.session;
    }

    @Override
    public boolean isActive() {
        TxState ts = state.get();
        return ts.isActive();
    }

    /**
     * Commits the physical transaction at any nesting depth and starts a new one on the same
     * session, leaving nesting unchanged. If a step throws, the session and its committed or
     * inactive transaction stay in place until end() resets them.
     */
    @Override
    public void commitAndBegin() {
        TxState ts = state.get();

        /* Check whether there is an active transaction */
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        /* Changing the transaction state from pre-commit work is not allowed */
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }

        if (log.isDebugEnabled()) {
            log.debug("Committing and beginning TX");
        }

        /* Commit the transaction */
        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }

        ts.doPreCommitWork();

        ts.logCommitPoint();
        ts.tx.commit();
        ts.needsRollback = false;

        // Post-commit items run on a cleared state, so they see no transaction until the new one
        // below begins.
        ts.doPostCommitWork();

        /* Begin a new transaction */
        if (log.isDebugEnabled()) {
            log.debug("Getting current transaction");
        }
        ts.tx = ts.session.getTransaction0();
        if (ts.tx.getStatus() == TransactionStatus.ACTIVE) {
            throw new RuntimeException("BUG: TX already active");
        }

        if (log.isDebugEnabled()) {
            log.debug("Beginning physical TX");
        }

        ts.logBeginPoint();
        // Set before begin(), so end() rolls back the new transaction unless it is committed.
        ts.needsRollback = true;
        ts.tx.begin();
    }

    /**
     * Refused during pre-commit work because the running loop has already taken its list and would
     * not run the new item.
     */
    @Override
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
     * Allowed during pre-commit work, since the post-commit list is read only after the commit.
     */
    @Override
    public void queuePostCommitWork(Runnable r) {
        TxState ts = state.get();

        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        ts.queuePostCommitWork(r);
    }

    /**
     * Needs only an outstanding begin(), not an active transaction, so it also works after a final
     * commit and before end(); the item runs when the state resets.
     */
    @Override
    public void queueFinallyWork(Runnable r) {
        TxState ts = state.get();

        if (ts.nesting <= 0) {
            throw new RuntimeException("TX not begun");
        }

        ts.queueFinallyWork(r);
    }

    /**
     * Built through the guarded session, so it needs an active transaction just like getSession().
     */
    @Override
    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        TxState ts = state.get();

        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        return ts.session.getExecutableCriteria0(detachedCriteria);
    }

    @Override
    public TxManager getTxManager() {
        return this;
    }

    /**
     * Package-level access to the calling thread's state, created on first use.
     */
    TxState getTxState() {
        return state.get();
    }

    /**
     * Decides the new nesting count and resets at zero. For example, at nesting 2 an end() makes
     * it 1 and keeps the transaction, and a second end() makes it 0 and resets. A forced end
     * always goes to 0, and an unmatched end() at 0 logs, stays at 0 and still resets the idle
     * state.
     */
    private void doEnd(boolean forced) {
        TxState ts = state.get();

        /* Decrement the nesting level */
        if (ts.inPreCommitWork && forced) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }

        ts.logRollbackPoint();

        if (forced) {
            if (ts.nesting != 1) {
                log.error("BUG: forceEnd() not paired with begin()", new Exception("STACKTRACE"));
            }

            ts.nesting = 0;
        } else if (ts.inPreCommitWork && ts.nesting <= 1) {
            // An end() at the outer depth inside pre-commit work would end the transaction being
            // committed; it is logged, and nesting drops to 0 so the reset below runs.
            log.error("BUG: end() not paired with begin() in pre-commit work", new Exception("STACKTRACE"));

            /* Force TX termination */
            ts.nesting = 0;
        } else if (ts.nesting <= 0) {
            log.error("BUG: end() not paired with begin()", new Exception("STACKTRACE"));

            /* Force this to zero so that we can continue */
            ts.nesting = 0;
        } else {
            ts.nesting--;
        }

        if (ts.nesting == 0) {
            reset(ts);
        } else {
            /* Just leave the transaction state for another current or future invocation */
            if (log.isDebugEnabled()) {
                log.debug("Skipping rollback: in nested TX");
            }
        }
    }

    /**
     * Rolls back only a transaction that was begun and not yet committed, and swallows rollback
     * errors. It always hands over to TxState.reset(), which closes the session and runs finally
     * work.
     */
    private void reset(TxState ts) {
        try {
            /* NOTE: it is not an error to end an idle state if it was made idle previously */
            if (ts.needsRollback && ts.tx != null && ts.tx.getStatus() == TransactionStatus.ACTIVE) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Rolling back TX");
                    }
                    ts.tx.rollback();
                } catch (Throwable t) {
                    log.error("Exception in rollback", t);
                    /* Suppress; TX state should still be reset below */
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping rollback: not required");
                }
            }
        } finally {
            ts.reset();
        }
    }
}
