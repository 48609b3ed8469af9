/*
 * Wraps a Hibernate Session so that callers can query, load, persist and flush through it while
 * TxManager keeps control of the transaction and of closing. Nearly every method forwards its
 * arguments to the wrapped delegate and returns the delegate's result unchanged. beginTransaction,
 * getTransaction and close are the exceptions: they always throw UnsupportedOperationException.
 * Code in the same package reaches the blocked operations through the package-private methods
 * ending in 0, which act on the delegate directly. getSessionFactory is the one forwarding method
 * that wraps its result, handing back a TxManagerSessionFactoryGuard built from the same
 * TxManager.
 */
package com.torrotix.persistence.hibernate;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.IdentifierLoadAccess;
import org.hibernate.LobHelper;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MultiIdentifierLoadAccess;
import org.hibernate.NaturalIdLoadAccess;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionEventListener;
import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionBuilder;
import org.hibernate.SimpleNaturalIdLoadAccess;
import org.hibernate.Transaction;
import org.hibernate.TypeHelper;
import org.hibernate.UnknownProfileException;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.hibernate.procedure.ProcedureCall;
import org.hibernate.stat.SessionStatistics;

/**
 * Session wrapper that blocks direct transaction access and closing.
 */
class TxManagerSessionGuard
implements Session {
    /**
     * Fixed serialization version id for this class.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Only getSessionFactory reads this, passing it on to the factory guard; no other method here
     * uses it.
     */
    private final TxManager txman;
    
    /**
     * The real session behind the wrapper. Every forwarding method and every 0-suffixed accessor
     * reads this field, and it is set once in the constructor and never reassigned.
     */
    private final Session delegate;
    
    /**
     * Package-private, so only code in this package can build a guard. Neither argument is
     * checked; a null delegate shows up as a NullPointerException on the first forwarded call.
     */
    TxManagerSessionGuard(TxManager txman, Session delegate) {
        this.txman = txman;
        this.delegate = delegate;
    }

    public Transaction beginTransaction() throws HibernateException {
        throw new UnsupportedOperationException("Direct access to TX not permitted");
    }

    @Override
    public Transaction getTransaction() {
        // Always throws, so holders of the wrapper can't reach the transaction this way; package
        // code uses getTransaction0 to get the delegate's transaction.
        throw new UnsupportedOperationException("Direct access to TX not permitted");
    }

    @Override
    public org.hibernate.Session.LockRequest buildLockRequest(final LockOptions lockOptions) {
        // The LockRequest is built by the delegate, so any lock it applies acts on the real
        // session's persistence context.
        return this.delegate.buildLockRequest(lockOptions);
    }

    @Override
    public void cancelQuery() throws HibernateException {
        this.delegate.cancelQuery();
    }

    @Override
    public void clear() {
        // Clearing is forwarded, not blocked; it detaches entities from the delegate's persistence
        // context even while TxManager's transaction is still active.
        this.delegate.clear();
    }

    @Override
    public boolean contains(final Object object) {
        return this.delegate.contains(object);
    }

    @Override
    public Criteria createCriteria(final Class persistentClass, final String alias) {
        return this.delegate.createCriteria(persistentClass, alias);
    }

    @Override
    public Criteria createCriteria(final Class persistentClass) {
        return this.delegate.createCriteria(persistentClass);
    }

    @Override
    public Criteria createCriteria(final String entityName, final String alias) {
        return this.delegate.createCriteria(entityName, alias);
    }

    @Override
    public Criteria createCriteria(final String entityName) {
        return this.delegate.createCriteria(entityName);
    }

    @Override
    public Query createFilter(final Object collection, final String queryString) throws HibernateException {
        return this.delegate.createFilter(collection, queryString);
    }

    @Override
    public Query createQuery(final String queryString) throws HibernateException {
        return this.delegate.createQuery(queryString);
    }

    @Override
    public SQLQuery createSQLQuery(final String queryString) throws HibernateException {
        return this.delegate.createSQLQuery(queryString);
    }

    @Override
    public void delete(final Object object) throws HibernateException {
        this.delegate.delete(object);
    }

    @Override
    public void delete(final String entityName, final Object object) throws HibernateException {
        this.delegate.delete(entityName, object);
    }

    @Override
    public void disableFetchProfile(final String name) throws UnknownProfileException {
        this.delegate.disableFetchProfile(name);
    }

    @Override
    public void disableFilter(final String name) {
        this.delegate.disableFilter(name);
    }

    /**
     * The Connection, or null, comes straight from the delegate; this wrapper does not guard it.
     */
    @Override
    public Connection disconnect() throws HibernateException {
        return this.delegate.disconnect();
    }

    @Override
    public void doWork(final Work work) throws HibernateException {
        // The Work runs against the delegate, so the JDBC connection it is given belongs to the
        // real session and to whatever transaction TxManager has open on it.
        this.delegate.doWork(work);
    }

    @Override
    public void enableFetchProfile(final String name) throws UnknownProfileException {
        this.delegate.enableFetchProfile(name);
    }

    @Override
    public Filter enableFilter(final String filterName) {
        return this.delegate.enableFilter(filterName);
    }

    @Override
    public void evict(final Object object) throws HibernateException {
        this.delegate.evict(object);
    }

    @Override
    public void flush() throws HibernateException {
        // Flushing is allowed through the wrapper; only transaction control and closing are
        // blocked, so pending changes can be written before TxManager commits.
        this.delegate.flush();
    }

    @Override
    @Deprecated
    public Object get(final Class clazz, final Serializable id, final LockMode lockMode) throws HibernateException {
        // The deprecated LockMode overloads of get, load, lock and refresh are forwarded as they
        // are, with no conversion to LockOptions.
        return this.delegate.get(clazz, id, lockMode);
    }

    @Override
    public Object get(final Class clazz, final Serializable id, final LockOptions lockOptions)
            throws HibernateException {
        return this.delegate.get(clazz, id, lockOptions);
    }

    @Override
    public Object get(final Class clazz, final Serializable id) throws HibernateException {
        return this.delegate.get(clazz, id);
    }

    @Override
    @Deprecated
    public Object get(final String entityName, final Serializable id, final LockMode lockMode) throws HibernateException {
        return this.delegate.get(entityName, id, lockMode);
    }

    @Override
    public Object get(final String entityName, final Serializable id, final LockOptions lockOptions)
            throws HibernateException {
        return this.delegate.get(entityName, id, lockOptions);
    }

    @Override
    public Object get(final String entityName, final Serializable id) throws HibernateException {
        return this.delegate.get(entityName, id);
    }

    @Override
    public CacheMode getCacheMode() {
        return this.delegate.getCacheMode();
    }

    @Override
    public LockMode getCurrentLockMode(final Object object) throws HibernateException {
        return this.delegate.getCurrentLockMode(object);
    }

    @Override
    public Filter getEnabledFilter(final String filterName) {
        return this.delegate.getEnabledFilter(filterName);
    }

    @Override
    public String getEntityName(final Object object) throws HibernateException {
        return this.delegate.getEntityName(object);
    }

    @Override
    public FlushMode getFlushMode() {
        return this.delegate.getFlushMode();
    }

    @Override
    public Serializable getIdentifier(final Object object) throws HibernateException {
        return this.delegate.getIdentifier(object);
    }

    @Override
    public LobHelper getLobHelper() {
        return this.delegate.getLobHelper();
    }

    @Override
    public Query getNamedQuery(final String queryName) throws HibernateException {
        return this.delegate.getNamedQuery(queryName);
    }

    @Override
    public SessionFactory getSessionFactory() {
        // Each call builds a new factory guard around the delegate's factory. Two calls therefore
        // return different objects, and comparing them with == is false.
        return new TxManagerSessionFactoryGuard(this.txman, this.delegate.getSessionFactory());
    }

    @Override
    public SessionStatistics getStatistics() {
        return this.delegate.getStatistics();
    }

    @Override
    public TypeHelper getTypeHelper() {
        return this.delegate.getTypeHelper();
    }

    @Override
    public boolean isConnected() {
        return this.delegate.isConnected();
    }

    @Override
    public boolean isDefaultReadOnly() {
        return this.delegate.isDefaultReadOnly();
    }

    @Override
    public boolean isDirty() throws HibernateException {
        return this.delegate.isDirty();
    }

    @Override
    public boolean isFetchProfileEnabled(final String name) throws UnknownProfileException {
        return this.delegate.isFetchProfileEnabled(name);
    }

    @Override
    public boolean isOpen() {
        // Reports the delegate's state. Because close here always throws, the session is closed
        // only through close0 or by code holding the delegate itself.
        return this.delegate.isOpen();
    }

    @Override
    public boolean isReadOnly(final Object object) {
        return this.delegate.isReadOnly(object);
    }

    @Override
    @Deprecated
    public Object load(final Class clazz, final Serializable id, final LockMode lockMode) throws HibernateException {
        return this.delegate.load(clazz, id, lockMode);
    }

    @Override
    public Object load(final Class clazz, final Serializable id, final LockOptions lockOptions)
            throws HibernateException {
        return this.delegate.load(clazz, id, lockOptions);
    }

    @Override
    public Object load(final Class clazz, final Serializable id) throws HibernateException {
        return this.delegate.load(clazz, id);
    }

    @Override
    public void load(final Object object, final Serializable id) throws HibernateException {
        this.delegate.load(object, id);
    }

    @Override
    @Deprecated
    public Object load(final String entityName, final Serializable id, final LockMode lockMode) throws HibernateException {
        return this.delegate.load(entityName, id, lockMode);
    }

    @Override
    public Object load(final String entityName, final Serializable id, final LockOptions lockOptions)
            throws HibernateException {
        return this.delegate.load(entityName, id, lockOptions);
    }

    @Override
    public Object load(final String entityName, final Serializable id) throws HibernateException {
        return this.delegate.load(entityName, id);
    }

    @Override
    @Deprecated
    public void lock(final Object object, final LockMode lockMode) throws HibernateException {
        this.delegate.lock(object, lockMode);
    }

    @Override
    @Deprecated
    public void lock(final String entityName, final Object object, final LockMode lockMode) throws HibernateException {
        this.delegate.lock(entityName, object, lockMode);
    }

    @Override
    public Object merge(final Object object) throws HibernateException {
        return this.delegate.merge(object);
    }

    @Override
    public Object merge(final String entityName, final Object object) throws HibernateException {
        return this.delegate.merge(entityName, object);
    }

    @Override
    public void persist(final Object object) throws HibernateException {
        this.delegate.persist(object);
    }

    @Override
    public void persist(final String entityName, final Object object) throws HibernateException {
        this.delegate.persist(entityName, object);
    }

    @Override
    public void reconnect(final Connection connection) throws HibernateException {
        // The supplied connection goes to the delegate, which then uses it for later work done
        // through this wrapper.
        this.delegate.reconnect(connection);
    }

    @Override
    @Deprecated
    public void refresh(final Object object, final LockMode lockMode) throws HibernateException {
        this.delegate.refresh(object, lockMode);
    }

    @Override
    public void refresh(final Object object, final LockOptions lockOptions) throws HibernateException {
        this.delegate.refresh(object, lockOptions);
    }

    @Override
    public void refresh(final Object object) throws HibernateException {
        this.delegate.refresh(object);
    }

    @Override
    public void replicate(final Object object, final ReplicationMode replicationMode) throws HibernateException {
        this.delegate.replicate(object, replicationMode);
    }

    @Override
    public void replicate(final String entityName, final Object object, final ReplicationMode replicationMode)
            throws HibernateException {
        this.delegate.replicate(entityName, object, replicationMode);
    }

    @Override
    public Serializable save(final Object object) throws HibernateException {
        // Returns whatever identifier the delegate assigns; the wrapper keeps no record of saved
        // objects.
        return this.delegate.save(object);
    }

    @Override
    public Serializable save(final String entityName, final Object object) throws HibernateException {
        return this.delegate.save(entityName, object);
    }

    @Override
    public void saveOrUpdate(final Object object) throws HibernateException {
        this.delegate.saveOrUpdate(object);
    }

    @Override
    public void saveOrUpdate(final String entityName, final Object object) throws HibernateException {
        this.delegate.saveOrUpdate(entityName, object);
    }

    @Override
    public void setCacheMode(final CacheMode cacheMode) {
        this.delegate.setCacheMode(cacheMode);
    }

    @Override
    public void setDefaultReadOnly(final boolean readOnly) {
        this.delegate.setDefaultReadOnly(readOnly);
    }

    @Override
    public void setFlushMode(final FlushMode flushMode) {
        // The flush mode is set on the delegate, so it also governs flushing for the transaction
        // TxManager controls.
        this.delegate.setFlushMode(flushMode);
    }

    @Override
    public void setReadOnly(final Object object, final boolean readOnly) {
        this.delegate.setReadOnly(object, readOnly);
    }

    @Override
    public void update(final Object object) throws HibernateException {
        this.delegate.update(object);
    }

    @Override
    public void update(final String entityName, final Object object) throws HibernateException {
        this.delegate.update(entityName, object);
    }

    /**
     * Package-private way around the getTransaction block. It returns the delegate's Transaction,
     * which callers can then begin, commit or roll back.
     */
    Transaction getTransaction0() {
        return this.delegate.getTransaction();
    }

    /**
     * Returns the unwrapped session, which has none of this class's blocks, so beginTransaction
     * and close work on it. It is package-private like the other 0-suffixed methods.
     */
    Session getSession0() {
        return this.delegate;
    }

    /**
     * The only method in this class that closes the delegate; the public close throws instead.
     */
    void close0() throws HibernateException {
        this.delegate.close();
    }

    Criteria getExecutableCriteria0(final DetachedCriteria detachedCriteria) {
        // The criteria is bound to the delegate rather than to this wrapper. getExecutableCriteria
        // casts its argument to Hibernate's internal session type, which this class does not
        // implement, so passing this would fail at run time.
        return detachedCriteria.getExecutableCriteria(this.delegate);
    }
    
    public ProcedureCall createStoredProcedureCall(final String procedureName) {
        return this.delegate.createStoredProcedureCall(procedureName);
    }

    @Override
    public ProcedureCall createStoredProcedureCall(final String procedureName, final Class... resultClasses) {
        // The varargs array goes through as given; an empty resultClasses array reaches the
        // delegate as empty.
        return this.delegate.createStoredProcedureCall(procedureName, resultClasses);
    }

    @Override
    public ProcedureCall createStoredProcedureCall(final String procedureName, final String... resultSetMappings) {
        return this.delegate.createStoredProcedureCall(procedureName, resultSetMappings);
    }

    @Override
    public ProcedureCall getNamedProcedureCall(final String name) {
        return this.delegate.getNamedProcedureCall(name);
    }

	@Override
	public String getTenantIdentifier() {
		// Returns the delegate's tenant identifier, which may be null when the delegate has none
		// set.
		return this.delegate.getTenantIdentifier();
	}

       @Override
       public void addEventListeners(SessionEventListener... eventListeners)
       {
           // Listeners are registered on the delegate. They therefore observe events from all use
           // of the real session, including calls made through getSession0 or the 0-suffixed
           // methods.
           this.delegate.addEventListeners(eventListeners);
       }

       @Override
       public IdentifierLoadAccess byId(String entityName)
       {
           // The load-access object comes from the delegate unwrapped, so loads done through it
           // bypass this class.
           return this.delegate.byId(entityName);
       }

       @Override
       public <T> IdentifierLoadAccess<T> byId(Class<T> entityClass)
       {
            return this.delegate.byId(entityClass);
       }

       public <T> MultiIdentifierLoadAccess<T> byMultipleIds(Class<T> entityClass) {
           return this.delegate.byMultipleIds(entityClass);
       }

       @Override
       public MultiIdentifierLoadAccess byMultipleIds(String entityName) {
           return delegate.byMultipleIds(entityName);
       }

       @Override
       public NaturalIdLoadAccess byNaturalId(String entityName)
       {
           return this.delegate.byNaturalId(entityName);
       }

       @Override
       public <T> NaturalIdLoadAccess<T> byNaturalId(Class<T> entityClass)
       {
           return this.delegate.byNaturalId(entityClass);
       }


       @Override
       public SimpleNaturalIdLoadAccess bySimpleNaturalId(String entityName)
       {
           // Uses delegate without the this prefix; it reads the same field as the other
           // forwarding methods.
           return delegate.bySimpleNaturalId(entityName);
       }

       @Override
       public <T> SimpleNaturalIdLoadAccess<T> bySimpleNaturalId(Class<T> entityClass)
       {
           return this.delegate.bySimpleNaturalId(entityClass);
       }

       @Override
       public void close() throws HibernateException
       {
           // Always throws, even if the delegate is already closed. Lifecycle ends only through
           // close0, called from package code.
           throw new UnsupportedOperationException("Directly closing session not permitted");
       }

       @Override
       public <T> T doReturningWork(ReturningWork<T> work) throws HibernateException
       {
           // Returns exactly what the work returns, run on the delegate's connection; a null
           // result passes through unchanged.
           return this.delegate.doReturningWork(work);
       }

       @Override
       public void refresh(String entityName, Object object)
       {
           // The entity-name overloads of refresh forward both arguments unchanged, like the older
           // overloads above.
           this.delegate.refresh(entityName, object);
       }

       @Override
       public void refresh(String entityName, Object object, LockOptions lockOptions)
       {
           this.delegate.refresh(entityName, object, lockOptions);
       }

       @Override
       public SharedSessionBuilder sessionWithOptions()
       {
           // The builder is returned unwrapped, unlike getSessionFactory, so sessions opened
           // through it are not wrapped by this class.
           return this.delegate.sessionWithOptions();
       }    
}
