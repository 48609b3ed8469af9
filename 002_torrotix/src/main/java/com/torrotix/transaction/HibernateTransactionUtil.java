/*
 * Drives the Hibernate transaction of the current session and adds hooks and transaction-scoped
 * data on top of it. begin starts a transaction only when none is active, registers a
 * TransactionBoundDataSynchronization for it, and copies into it every value this thread stored
 * with bindToAll. commit runs the pre-commit hooks, commits, runs the instance-wide post-commit
 * hooks, and then runs and discards this thread's transient hooks. rollback runs those transient
 * hooks with committed set to false. rollback(Exception) also closes the session after database
 * errors and always rethrows.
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
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateTransactionUtil
implements TransactionUtil {

    private static final Logger log =
        LoggerFactory.getLogger(HibernateTransactionUtil.class);
    
    /**
     * Values from bindToAll, keyed by thread id, which begin copies into each new transaction.
     * Each thread reads and writes only the map under its own id.
     */
    private static ConcurrentMap<Long, Map<String, Object>> threadBoundTxData = 
        new ConcurrentHashMap<Long, Map<String, Object>>();
    
    /**
     * Each thread has its own ordered set, so hooks run in the order they were added and an equal
     * hook runs once. The set is discarded at the end of each commit or rollback.
     */
    private static ThreadLocal<Set<TransientPostCommitHook>> transientPostCommitHooks = 
        new ThreadLocal<Set<TransientPostCommitHook>>() {
            @Override
            protected synchronized Set<TransientPostCommitHook> initialValue() {
                return new LinkedHashSet<TransientPostCommitHook>();
            }
        };
    
    
    /**
     * These hooks belong to the instance and persist across transactions, so every commit on any
     * thread runs them. Locking stops an add from happening during iteration.
     */
    private final Set<Runnable> preCommitHooks;
    private final Set<Runnable> postCommitHooks;
    
    HibernateTransactionUtil() {
        this.preCommitHooks = new LinkedHashSet<Runnable>();
        this.postCommitHooks = new LinkedHashSet<Runnable>();
    }
    
    @Override
    public void addPreCommitHook(Runnable r) {
        synchronized (preCommitHooks) {
            this.preCommitHooks.add(r);
        }
    }
    
    @Override
    public void addPostCommitHook(Runnable r) {
        synchronized (postCommitHooks) {
            this.postCommitHooks.add(r);
        }
    }

    @Override
    public void addTransientPostCommitHook(TransientPostCommitHook r) {
        // The hook applies only to this thread's next commit or rollback.
        Set<TransientPostCommitHook> hooks = transientPostCommitHooks.get();
        hooks.add(r);
    }

    @Override
    public void begin() {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        // If a transaction is already active, the call is a no-op, so a nested begin joins the
        // running transaction.
        if (tx.getStatus() != TransactionStatus.ACTIVE) {
            tx.begin();
            tx.registerSynchronization(new TransactionBoundDataSynchronization(tx));
            
            Long threadId = Thread.currentThread().getId();
            Map<String, Object> threadMap = threadBoundTxData.get(threadId);
            if (threadMap != null) {
                Set<Map.Entry<String, Object>> entrySet = threadMap.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Replays the bindToAll values, so each transaction begun on this thread sees
                    // them without rebinding.
                    bind(entry.getKey(), entry.getValue());
                }
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("BEGIN TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }
    }
    
    @Override
    public void bind(String key, Object value) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        // The value is keyed to the current session's transaction, not to the thread.
        TransactionBoundDataSynchronization.bind(tx, key, value);
    }
    
    @Override
    public Object unbind(String key) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        return TransactionBoundDataSynchronization.unbind(tx, key);
    }
    
    @Override
    public Object get(String key) {
        Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
        return TransactionBoundDataSynchronization.get(tx, key);
    }
    
    @Override
    public void bindToAll(String key, Object value) {
        Long threadId = Thread.currentThread().getId();
        // putIfAbsent followed by get creates the thread's map on first use and never replaces an
        // existing one.
        threadBoundTxData.putIfAbsent(threadId, new HashMap<String, Object>());
        Map<String, Object> bindMap = threadBoundTxData.get(threadId);
        bindMap.put(key, value);
        
        // Also binds the value to the current transaction, so it is visible now as well as in
        // later ones.
        bind(key, value);
    }
    
    @Override
    public void unbindFromAll(String key) {
        Long threadId = Thread.currentThread().getId();
        Map<String, Object> bindMap = threadBoundTxData.get(threadId);
        if (bindMap != null) {
            bindMap.remove(key);
            if (bindMap.isEmpty()) {
                // Removing the empty map stops thread ids that are no longer used from piling up
                // entries.
                threadBoundTxData.remove(threadId);
            }
        }
        
        unbind(key);
    }
    
    @Override
    public void commit() {
        synchronized (preCommitHooks) {
            for (Runnable r : preCommitHooks) {
                // Exceptions here are not caught, so a failing pre-commit hook aborts the method
                // before the commit.
                r.run();
            }
        }
        
        HibernateUtil.getCurrentSession().getTransaction().commit();
        
        if (log.isDebugEnabled()) {
            log.debug("COMMIT TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }
        
        synchronized (postCommitHooks) {
            for (Runnable r : postCommitHooks) {
                // Each hook has its own try, so one failure does not stop the others; the
                // transaction is already committed.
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
        
        Set<TransientPostCommitHook> hooks = transientPostCommitHooks.get();
        // The set is detached before the hooks run, so a hook added while they run belongs to the
        // next transaction.
        transientPostCommitHooks.remove();
        if (hooks != null) {
            for (TransientPostCommitHook hook : hooks) {
                try {
                    // The committed flag is set before run, so the hook can tell commit from
                    // rollback.
                    hook.setCommitted(true);
                    hook.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing transient post-commit hooks after commit: " + e.getMessage(), e);
                    }
                }
            }
        }
    }
    
    @Override
    public void rollback() throws PersistenceException {
        try {
            Transaction tx = HibernateUtil.getCurrentSession().getTransaction();
            tx.rollback();
            
            if (log.isDebugEnabled()) {
                log.debug("ROLLBACK TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
            }
        }
        finally {
            // Inside finally, the transient hooks run and are cleared even when the rollback
            // itself throws; that exception propagates afterwards.
            Set<TransientPostCommitHook> hooks = transientPostCommitHooks.get();
            transientPostCommitHooks.remove();
            
            for (TransientPostCommitHook hook : hooks) {
                try {
                    hook.setCommitted(false);
                    hook.run();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while processing transient post-commit hooks after rollback: " + e.getMessage(), e);
                    }
                }
            }
        }
    }
    
    @Override
    public void rollback(Exception e) throws PersistenceException {
        long threadId = Thread.currentThread().getId();
        
        boolean mustCloseSession = false;
        
        Throwable cause = e;
        // One level of PersistenceException is unwrapped to find the underlying error. For
        // example, a PersistenceException wrapping an SQLException closes the session, while an
        // IllegalStateException leaves it open.
        if (cause instanceof PersistenceException) {
            cause = cause.getCause();
        }
        
        if (cause instanceof JDBCException
                || cause instanceof HibernateException
                || cause instanceof SQLException) {
            mustCloseSession = true;
        }
        
        //attempt to rollback the transaction
        try {
            rollback();
            if (log.isInfoEnabled()) {
                log.info("Successfully rolled back transaction for Thread-" + threadId);
            }
        }
        catch (Exception rollbackException) {
            // A failed rollback also leaves the session unusable, so it is closed as well.
            mustCloseSession = true;
            if (log.isErrorEnabled()) {
                log.error("Error rolling back database transaction for Thread-" + threadId + ": " +
                        rollbackException.getMessage(), rollbackException);
            }
        }
        finally {
            //close session
            if (mustCloseSession) {
                try {
                    HibernateUtil.getCurrentSession().close();
                }
                catch (Exception closeException) {
                    // A failure to close is only logged, so the caller still receives the original
                    // exception.
                    if (log.isErrorEnabled()) {
                        log.error("Unable to close the session: " + closeException.getMessage(), closeException);
                    }
                }
            }
        }
        
        //throw original exception
        if (e instanceof PersistenceException) {
            // The method always ends by throwing; a non-persistence exception is wrapped in a
            // PersistenceException first.
            throw (PersistenceException) e;
        }
        else {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isActive() {
        Session session = HibernateUtil.getCurrentSession();
        Transaction tx = session.getTransaction();
        // Only the ACTIVE status counts as active; a transaction marked for rollback, for example,
        // reports false.
        return tx.getStatus() == TransactionStatus.ACTIVE;
    }
    
    @Override
    public void registerSychronization(Synchronization s) {
        Session session = HibernateUtil.getCurrentSession();
        Transaction tx = session.getTransaction();
        tx.registerSynchronization(s);
    }

    @Override
    public Object getTransaction() throws PersistenceException {
        Session session = HibernateUtil.getCurrentSession();
        // Returns Hibernate's Transaction typed as Object, so callers need not depend on Hibernate
        // types.
        return session.getTransaction();
    }
}
