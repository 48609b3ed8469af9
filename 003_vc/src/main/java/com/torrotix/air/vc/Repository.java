package com.torrotix.air.vc;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

import org.hibernate.LockOptions;
import org.hibernate.SQLQuery;
import org.hibernate.type.LongType;

/**
 * The main point of entry for interacting with the VC repository.
 */
public class Repository {
    private static final long MB = 1024*1024;
    private static final long PERSISTENT_RECORD_CACHE_SIZE = Long.getLong("com.torrotix.air.vc.Repository.persistentRecordCacheSize", 32*MB);

    private final TxManager txManager;
    private final VCHelperRegistry helperRegistry;
    private final VCConfiguration configuration;
    private final HALockManager haLockManager;
    private final ThreadLocal<Session> sessions;
    private final Thread metadataThread;
    private final RecordMetadataService recordMetadataService;
    private final Cache persistentRecordCache;
    
    private boolean startMetadataThread;
    
    private volatile LatestVersionCache latestVersionCache;
    
    public Repository(TxManager txManager, VCHelperRegistry helperRegistry,
            VCConfiguration configuration, HALockManager haLockManager) {
        this.txManager = txManager;
        this.helperRegistry = helperRegistry;
        this.haLockManager = haLockManager;
        sessions = new ThreadLocal<>();
        if (configuration == null) {
            configuration = new VCConfiguration();
        }
        this.configuration = configuration;
        recordMetadataService = new RecordMetadataService(this);
        startMetadataThread = true;
        // The thread is only created here and runs once start() is called. As a daemon it does not
        // keep the JVM alive.
        metadataThread = new Thread(recordMetadataService, "RecordMetadataService");
        metadataThread.setDaemon(true);
        persistentRecordCache = createPersistentRecordCache();
    }
    
    /**
     * Clears any caches that are stored in the repository instance
     */
    public void purgeCaches() {
        // Dropping the reference makes the next getLatestVersionCache call build a fresh cache.
        latestVersionCache = null;
        persistentRecordCache.removeAll();
    }
    
    /**
     * Cannot change this once started
     */
    public void setStartMetadataThread(boolean startMetadataThread) {
        this.startMetadataThread = startMetadataThread;
    }
    
    public TxManager getTxManager() {
        return txManager;
    }
    
    /**
     * Acquires a commit lock.
     * @return the duration spent waiting for the lock.
     */
    public long acquireLock(String name) {
        long start = System.currentTimeMillis();
        // UPGRADE takes a row lock on the CommitLock row and blocks while another transaction
        // holds it. The lock lasts until the current transaction ends. start() creates the row that
        // commits lock; a first call for another name inserts its row, which holds it the same way.
        if (txManager.getSession().get(CommitLock.class, name, LockOptions.UPGRADE) == null) {
            txManager.getSession().save(new CommitLock(name));
            txManager.getSession().flush();
        }
        return System.currentTimeMillis() - start;
    }
    
    /**
     * Get the id of the latest commit.
     */
    public long getCurrentCommit() {
        SQLQuery query = txManager.getSession().createSQLQuery("select max(id) as id from vc_commit");
        query.addScalar("id", new LongType());
        long result = 0;
        // max(id) over an empty vc_commit yields null, so a repository with no commits reports 0.
        Object queryResult = query.uniqueResult();
        if (queryResult != null) {
            result = (Long) queryResult;
        }
        return result;
    }
    
    /**
     * Used to access helper classes.
     */
    public VCHelperRegistry getHelperRegistry() {
        return helperRegistry;
    }
    
    public HALockManager getHaLockManager() {
        return haLockManager;
    }


    /**
     * Opens the repository for read/write and binds the new session to the current thread.
     * @return a new session.
     */
    public Session createSession() {
        // Only one session per thread; call unbindSession() before creating another.
        if (getSession() != null) {
            throw new UnsupportedOperationException("Can't create a session while one is already open for this thread.");
        }
        int maxSessionSize = 0;
        if (configuration != null) {
            maxSessionSize = configuration.getMaxSessionSize();
        }
        Session session = new Session(this, maxSessionSize);
        sessions.set(session);
        return session;
    }
    
    /**
     * The session that is currently bound to the thread.
     * @return null if no session is bound.
     */
    public Session getSession() {
        return sessions.get();
    }
    
    /**
     * Removes the session bound to the current thread.
     */
    public void unbindSession() {
        sessions.set(null);
    }
    
    public VCConfiguration getConfiguration() {
        return configuration;
    }
    
    /**
     * Removes the persistent record cache and stops the metadata service.
     */
    public void shutdown() {
        CacheManager.getInstance().removeCache(persistentRecordCache.getName());
        recordMetadataService.shutdown();
    }

    /**
     * Starts any background threads associated with the repository
     */
    public void start() throws InterruptedException {
        // The commit lock row exists before any commit can race to insert it.
        txManager.begin();
        try {
            acquireLock("CommitLock");
            txManager.commit();
        } finally {
            txManager.end();
        }
        recordMetadataService.runPreStartMetadataGenerators();
        // This flag is read only here, so setting it after start() has no effect.
        if (startMetadataThread) {
            metadataThread.start();
        }
    }

    public void awaitShutdown() {
        shutdown();
        try {
            // If the thread was never started, join returns at once.
            metadataThread.join();
        }
        catch (InterruptedException e) {
            // The interrupt is kept for the caller; the metadata thread may still be running.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the latest version cache for the given commit, replacing the
     * cached instance when the commit has changed.
     */
    LatestVersionCache getLatestVersionCache(long commit) {
        // Read the volatile field once into a local so the check and the return use the same
        // instance, even if another thread replaces it in between.
        LatestVersionCache c = latestVersionCache;
        if (c == null || c.commit != commit) {
            synchronized (this) {
                c = latestVersionCache;
                // Re-check under the lock so that two threads seeing a stale commit build only one
                // new cache for it.
                if (c == null || c.commit != commit) {
                    latestVersionCache = c = new LatestVersionCache(commit);
                }
            }
        }
        return c;
    }
    
    
    private Cache createPersistentRecordCache() {
        // The random suffix keeps each Repository's cache distinct in the shared CacheManager
        // singleton, so several instances never collide on one name.
        String name = "vcPersistentRecordCache-" + UUID.randomUUID();
        CacheManager cm = CacheManager.getInstance();
        CacheConfiguration cc = new CacheConfiguration();
        cc.setName(name);
        cc.setMaxEntriesLocalDisk(0);
        cc.setMaxElementsOnDisk(0);
        // Heap bound is in bytes; with no system property set it is 32*1024*1024 = 33554432. Disk
        // storage is set to zero.
        cc.setMaxBytesLocalHeap(PERSISTENT_RECORD_CACHE_SIZE);
        cc.setStatistics(true);
        Cache cache = new Cache(cc);
        cm.addCache(cache);
        // Return the instance registered with the manager, the one that shutdown() later removes
        // by name.
        return cm.getCache(name);
    }

    Cache getPersistentRecordCache() {
        return persistentRecordCache;
    }
}
