/*
 * Presents a SessionFactory view whose metadata, statistics, cache, filter and option queries are
 * answered by the wrapped factory. Every way to open or build a session, to close the factory, or
 * to obtain a JNDI Reference throws UnsupportedOperationException. The only session it yields is
 * TxManager's current one, so holders of this view work inside the per-thread transaction nesting
 * that TxManager keeps.
 */
package com.torrotix.persistence.hibernate;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.hibernate.Cache;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionBuilder;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.StatelessSessionBuilder;
import org.hibernate.TypeHelper;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.engine.spi.FilterDefinition;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.Statistics;

/**
 * Guard class for preventing unauthorized access to Hibernate SessionFactory.
 *
 * Read-only calls are passed to the wrapped factory; opening sessions or closing
 * the factory directly is rejected, and the current session comes from the TxManager.
 *
 * Session factory view handed out in place of the real one. Sessions can only be created
 * through TxManager.begin().
 */
class TxManagerSessionFactoryGuard implements SessionFactory {
    private static final long serialVersionUID = 1L;

    /**
     * Source of getCurrentSession(); each call reads the calling thread's state in that manager.
     */
    private final TxManager txman;
    /**
     * Answers metadata and status queries only; no method here calls its session-opening methods
     * or close().
     */
    private final SessionFactory delegate;

    /**
     * Package-private, so only code in this package can create the view; neither argument is
     * checked, and a null delegate surfaces as a NullPointerException on the first delegated call.
     */
    TxManagerSessionFactoryGuard(TxManager txman, SessionFactory delegate) {
        this.txman = txman;
        this.delegate = delegate;
    }

    /**
     * @see org.hibernate.SessionFactory#getReference()
     */
    public Reference getReference() throws NamingException {
        // Refused, so no JNDI Reference to the factory is handed out.
        throw new UnsupportedOperationException("Getting JNDI reference not supported");
    }

    /**
     * @see org.hibernate.SessionFactory#openSession()
     */
    @Override
    public Session openSession() throws HibernateException {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public Session openSession(Interceptor interceptor) throws HibernateException {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public Session openSession(Connection connection) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public Session openSession(Connection connection, Interceptor interceptor) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    /**
     * @see org.hibernate.SessionFactory#getCurrentSession()
     */
    @Override
    public Session getCurrentSession() throws HibernateException {
        // Throws TxManager's "TX is not active" RuntimeException outside an active transaction,
        // including between a final commit() and end(). Otherwise it returns the guard wrapper,
        // not a raw session.
        return txman.getSession();
    }

    /**
     * @see org.hibernate.SessionFactory#openStatelessSession()
     */
    public StatelessSession openStatelessSession() {
        // A stateless session would not be tracked by TxManager, so it is refused like the others.
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public StatelessSession openStatelessSession(Connection connection) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    /**
     * @see org.hibernate.SessionFactory#getClassMetadata(java.lang.Class)
     */
    @Override
    public ClassMetadata getClassMetadata(Class clazz) {
        // Metadata lookups pass straight through and need no active transaction.
        return delegate.getClassMetadata(clazz);
    }

    /**
     * @see org.hibernate.SessionFactory#getClassMetadata(java.lang.String)
     */
    @Override
    public ClassMetadata getClassMetadata(String entityName) {
        return delegate.getClassMetadata(entityName);
    }

    /**
     * @see org.hibernate.SessionFactory#getCollectionMetadata(java.lang.String)
     */
    @Override
    public CollectionMetadata getCollectionMetadata(String roleName) {
        return delegate.getCollectionMetadata(roleName);
    }

    /**
     * @see org.hibernate.SessionFactory#getAllClassMetadata()
     */
    @Override
    public Map<String,ClassMetadata> getAllClassMetadata() {
        return delegate.getAllClassMetadata();
    }

    /**
     * @see org.hibernate.SessionFactory#getAllCollectionMetadata()
     */
    @Override
    public Map getAllCollectionMetadata() {
        return delegate.getAllCollectionMetadata();
    }

    /**
     * @see org.hibernate.SessionFactory#getStatistics()
     */
    @Override
    public Statistics getStatistics() {
        // Statistics come from the shared factory, so they cover sessions on every thread, not
        // just the current transaction.
        return delegate.getStatistics();
    }

    /**
     * @see org.hibernate.SessionFactory#close()
     */
    @Override
    public void close() throws HibernateException {
        // Refused, so holders of this view cannot close the shared factory; isClosed() still
        // reports its state.
        throw new UnsupportedOperationException("Directly closing session factory not permitted");
    }

    /**
     * @see org.hibernate.SessionFactory#isClosed()
     */
    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    /**
     * @see org.hibernate.SessionFactory#getCache()
     */
    @Override
    public Cache getCache() {
        // Returned unwrapped, so cache operations act on the wrapped factory's cache.
        return delegate.getCache();
    }

    /**
     * @see org.hibernate.SessionFactory#containsFetchProfileDefinition(java.lang.String)
     */
    @Override
    public boolean containsFetchProfileDefinition(String name) {
        return delegate.containsFetchProfileDefinition(name);
    }

    /**
     * @see org.hibernate.SessionFactory#getDefinedFilterNames()
     */
    @Override
    public Set getDefinedFilterNames() {
        return delegate.getDefinedFilterNames();
    }

    /**
     * @see org.hibernate.SessionFactory#getFilterDefinition(java.lang.String)
     */
    @Override
    public FilterDefinition getFilterDefinition(String name) throws HibernateException {
        return delegate.getFilterDefinition(name);
    }

    /**
     * @see org.hibernate.SessionFactory#getTypeHelper()
     */
    @Override
    public TypeHelper getTypeHelper() {
        return delegate.getTypeHelper();
    }

    @Override
    public SessionFactoryOptions getSessionFactoryOptions() {
        return delegate.getSessionFactoryOptions();
    }

    @Override
    public SessionBuilder withOptions() {
        // A builder would open sessions on the wrapped factory, so it is refused like openSession.
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @Override
    public StatelessSessionBuilder withStatelessOptions() {
        // Refused for the same reason as withOptions().
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }
}
