package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;

import javax.transaction.Synchronization;

/**
 * Transactions of the current thread: begin, commit and rollback with hooks, and values bound to
 * a transaction.
 */
public interface TransactionUtil {

    /**
     * The instance callers use: its hooks are shared by every thread.
     */
    TransactionUtil INSTANCE = new HibernateTransactionUtil();

    /**
     * Adds work run before every commit.
     */
    void addPreCommitHook(Runnable r);

    /**
     * Adds work run after every commit.
     */
    void addPostCommitHook(Runnable r);

    /**
     * Adds work run once, after the next commit or rollback of this thread.
     */
    void addTransientPostCommitHook(TransientPostCommitHook r);

    void begin();

    /**
     * Binds a value to the current transaction.
     */
    void bind(String key, Object value);

    Object unbind(String key);

    Object get(String key);

    /**
     * Binds a value to the current transaction and to every later one of this thread.
     */
    void bindToAll(String key, Object value);

    void unbindFromAll(String key);

    void commit();

    void rollback() throws PersistenceException;

    /**
     * Rolls back after the given failure and throws it as a PersistenceException.
     */
    void rollback(Exception e) throws PersistenceException;

    boolean isActive();

    void registerSychronization(Synchronization s);

    Object getTransaction() throws PersistenceException;
}
