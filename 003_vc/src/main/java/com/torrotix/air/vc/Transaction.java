package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * Represents an active set of changes that will be persisted in
 * the repository on the next commit.
 */
public class Transaction {
    private static final Logger log = Logger.getLogger(Transaction.class);

    /** The session to be flushed to a commit */
    private final Session session;

    /** The starting commit of the transaction */
    private final long startCommit;

    /** The latestVersionCache used for the current Transaction */
    private final LatestVersionCache latestVersionCache;

    /** Comment currently set for the next commit operation */
    private String comment;

    /**
     * Requires an active Hibernate transaction and throws otherwise. The start commit and its
     * latest-version cache are fixed here, when the transaction is created, not when it commits.
     */
    Transaction(Session session) {
        this.session = session;
        this.comment = "";

        if (!session.getRepository().getTxManager().isActive()) {
            // a hibernate transaction is required
            throw new RuntimeException(
                    "Cannot create a versioned configuration transaction"
                    + " when there is no hibernate transaction active.");
        }

        Repository repository = session.getRepository();
        // Read once, without the commit lock. It is passed to the writer as the base commit, while
        // the new commit number is read again under the lock.
        this.startCommit = repository.getCurrentCommit();
        this.latestVersionCache = repository.getLatestVersionCache(startCommit);
    }

    /**
     * Gets the created LatestVersionCache.
     */
    LatestVersionCache getLatestVersionCache() {
        return latestVersionCache;
    }

    /**
     * Commits the changes to this transaction as a new version in the
     * repository. The changes are not saved unless they are committed.
     *
     * @param username the name of the user committing the changes
     *
     * @return the complete Commit object
     */
    public Commit commit(String username) {
        // Returns null when nothing is dirty, deleted or purged. In every case, including failure,
        // the comment is reset and the transaction is unbound from the session.
        Repository repository = session.getRepository();
        PersistentWriter writer = new PersistentWriter(repository);

        Commit commit = null;

        Set<Persistent> dirtyPersistents = session.getDirtyPersistents();
        Set<Persistent> deletedPersistents = session.getDirtyAndDeletedPersistents();
        List<String> purgedPaths = session.getPurgedPaths();

        try {
            // don't bother doing stuff if there isn't anything to commit...
            if (!dirtyPersistents.isEmpty() || !deletedPersistents.isEmpty() || !purgedPaths.isEmpty()) {
                Map<Persistent, String> dirtyPersistentToData = new HashMap<Persistent, String>();
                Map<Persistent, String> deletedPersistentToData = new HashMap<Persistent, String>();

                // Run the write interceptors
                for(Persistent persistent : dirtyPersistents) {
                    if(log.isDebugEnabled()) {
                        log.debug("Running interceptors for " + persistent);
                    }

                    // Interceptors run before serialization, so any changes they make to the
                    // persistent are part of the written data.
                    writer.runWriteInterceptors(persistent);
                }

                // Serialize each 'dirty' and each deleted object to a String
                for (Persistent p : dirtyPersistents) {
                    // Everything is serialized before the flush and the lock, so the time spent
                    // holding the lock does not include serialization.
                    dirtyPersistentToData.put(p, getDataString(repository, p));
                }

                for (Persistent p : deletedPersistents) {
                    deletedPersistentToData.put(p, getDataString(repository, p));
                }

                // ensure changes have been flushed to the DB
                TxManager txman = repository.getTxManager();
                // Pending changes are flushed before the lock is taken and before auto-flush is
                // suppressed below.
                txman.getSession().flush();

                long timeToAcquire = repository.acquireLock("CommitLock");
                if (log.isDebugEnabled()) {
                    log.debug("Time to acquireLock: " + timeToAcquire);
                }

                // Read under the commit lock, so the number is one past the latest committed
                // version. For example, current 41 gives commit 42.
                long nextCommit = repository.getCurrentCommit() + 1;
                commit = new Commit(nextCommit, username, getCurrentComment());

                // prevent flushing while the objects are written to the database
                FlushMode mode = txman.getSession().getFlushMode();

                try {
                    // With COMMIT mode, Hibernate does not auto-flush during queries while the
                    // writer is still building objects. The previous mode is restored in the
                    // finally block.
                    txman.getSession().setFlushMode(FlushMode.COMMIT);

                    Map<Class<?>, List<Object>> written = writer.write(commit, dirtyPersistentToData, startCommit);
                    for (Persistent persistent : dirtyPersistents) {
                        PersistenceData persistenceData = persistent.getPersistenceData();
                        // these are no longer dirty
                        persistenceData.setDirty(false);

                        // mark that the persistent is now written to the commit from the current transaction
                        commit.addPathModified(persistenceData.getPath());
                        if (log.isDebugEnabled()) {
                            log.debug("Wrote persistent " + persistent
                                    + " to " + persistenceData.getPath());
                        }
                    }

                    Map<Class<?>, List<Object>> deleted
                        = writer.delete(commit, deletedPersistentToData, startCommit);

                    // Merges the write and delete results by class. When a class appears in both,
                    // its list from the write result is extended in place.
                    Map<Class<?>, List<Object>> toSaveMap = new HashMap<Class<?>, List<Object>>();
                    for (Class<?> key : written.keySet()) {
                        toSaveMap.put(key, written.get(key));
                    }

                    for (Class<?> key : deleted.keySet()) {
                        List<Object> cur = toSaveMap.get(key);
                        if (cur == null) {
                            toSaveMap.put(key, deleted.get(key));
                        }
                        else {
                            cur.addAll(deleted.get(key));
                        }
                    }

                    for (Persistent persistent : deletedPersistents) {
                        commit.addPathDeleted(persistent.getPersistenceData().getPath());
                    }


                    // The commit row is saved before anything that belongs to it.
                    repository.getTxManager().getSession().save(commit);

                    // do the records/metadata and then to the latest version,
                    // and then the rest
                    for (Object obj : toSaveMap.get(PersistentRecord.class)) {
                        repository.getTxManager().getSession().save(obj);
                    }

                    for (Object obj : toSaveMap.get(RecordMetadata.class)) {
                        repository.getTxManager().getSession().save(obj);
                    }

                    for (Object obj : toSaveMap.get(LatestVersionEntry.class)) {
                        repository.getTxManager().getSession().save(obj);
                    }

                    // Removed so the final loop saves only the remaining classes and nothing is
                    // saved twice.
                    toSaveMap.remove(PersistentRecord.class);
                    toSaveMap.remove(RecordMetadata.class);
                    toSaveMap.remove(LatestVersionEntry.class);

                    for (List<Object> objs : toSaveMap.values()) {
                        for (Object obj : objs) {
                            repository.getTxManager().getSession().save(obj);
                        }
                    }


                    // record the purged paths on the commit
                    createPurgeEntriesForCommit(commit, purgedPaths);
                }
                finally {
                    // restore the flush mode
                    txman.getSession().setFlushMode(mode);
                }
            }
        } // project into unchecked exception
        catch (Exception e) {
            // Unchecked exceptions pass through unchanged. Checked ones are wrapped together with
            // their message.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("Failed to commit transaction: " + e.getMessage(), e);
        } finally {
            // regardless of commit success 
            setCurrentComment("");
            session.unbindTransaction();
        }

        return commit;
    }

    private void createPurgeEntriesForCommit(Commit commit, List<String> purgedPaths) {
        for (String path : purgedPaths) {
            commit.addPathPurged(path);
        }
    }

    private String getDataString(Repository repository, Persistent p) {
        VCHelperRegistry registry = repository.getHelperRegistry();
        // The helper is looked up by the exact runtime class, and a missing helper is an error.
        VCHelper<Persistent> helper = registry.getHelper(p.getClass());
        if (helper == null) {
            throw new RuntimeException("No helper registered for class " + p.getClass());
        }

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            helper.write(p, output);
            output.close();

            // The helper's output bytes are decoded as UTF-8.
            return output.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("Unable to write persistent to a string", e);
        }
    }

    /**
     * The session is closed even if the commit throws. The result is null when there was nothing
     * to commit.
     */
    public Commit commitAndEnd(String username) {
        Commit result;
        try {
            result = commit(username);
        } finally {
            session.close();
        }

        return result;
    }

    public boolean isActive() {
        // Reports the state of the Hibernate transaction, not of this object.
        return session.getRepository().getTxManager().isActive();
    }

    //************************************************************************
    // Accessors
    //

    public String getCurrentComment() {
        return comment;
    }

    public void setCurrentComment(String comment) {
        // A null value is ignored, and the previous comment is kept.
        if (comment != null) {
            this.comment = comment;
        }
    }
}
