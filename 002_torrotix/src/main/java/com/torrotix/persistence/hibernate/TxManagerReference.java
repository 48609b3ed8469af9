package com.torrotix.persistence.hibernate;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;

/**
 * The calls of a per-thread transaction manager; getTxManager() gives the TxManager that serves
 * them.
 */
public abstract class TxManagerReference {

    /**
     * @return true if this call began the physical transaction, false if it only nested
     */
    public abstract boolean begin();

    public abstract void forceBegin();

    public abstract void commit();

    public abstract void end();

    public abstract void forceEnd();

    public abstract void commitAndBegin();

    public abstract Session getSession();

    public abstract boolean isActive();

    public abstract void queuePreCommitWork(Runnable r);

    public abstract void queuePostCommitWork(Runnable r);

    public abstract void queueFinallyWork(Runnable r);

    public abstract Criteria getExecutableCriteria(DetachedCriteria detachedCriteria);

    public abstract void close();

    public abstract TxManager getTxManager();
}
