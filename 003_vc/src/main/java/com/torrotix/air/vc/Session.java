package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadataCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/*
 * The Session class is a transaction-scoped cache for persistent objects. It is
 * used for 2 things:
 * 
 * 1. Ensuring that all threads in a transaction see the same version of a
 * persistent
 * 
 * 2. Stopping a single transaction from getting the same version of a persitent
 * redundantly.
 * 
 * This enables other queries to filter against objects in the session
 * 
 * <strong>IMPORTANT:</strong> It is not a general-purpose caching facility, as it
 * will yank the rug out from any code using changing persistents that are found
 * in the cache. See {@link getDirtyPersistents} and usage to see how it is used
 * in the transaction integration.
 */
public class Session {
    
    /**
     * Logging
     */
    private static final Logger log = Logger.getLogger(Session.class);
    
    private Repository repository;
    /**
     * Zero or a negative value turns the limit off; trackPersistent checks the limit only when it
     * is positive.
     */
    private int maxSessionSize;
    /**
     * Kept in step with handle2trackedPersistents: every tracked handle's version is in this map
     * under its path, and a path with no tracked versions has no entry at all.
     * getUnsavedPersistentFromCache calls last() on these sets, and last() throws on an empty set.
     */
    private Map<String, SortedSet<Integer>> path2versions = new HashMap<String, SortedSet<Integer>>();
    /**
     * Insertion order is kept, so the dirty and cached-child scans visit objects in the order they
     * were first tracked.
     */
    private Map<Handle, Persistent> handle2trackedPersistents = new LinkedHashMap<Handle, Persistent>();
    /**
     * Paths are added here by purgePersistentForPath and never removed during the life of this
     * Session.
     */
    private List<String> purgedPaths = new ArrayList<String>();
    private Transaction transaction = null;

    private boolean isDebugEnabled;
    private boolean isTraceEnabled;

    Session(Repository repository, int maxSessionSize) {
        this.repository = repository;
        this.maxSessionSize = maxSessionSize;
        
        // The log levels are read once, so a level changed later does not affect this Session.
        this.isDebugEnabled = log.isDebugEnabled();
        this.isTraceEnabled = log.isTraceEnabled();
    }

    public Repository getRepository() {
        return repository;
    }

    // transaction convenience

    public Transaction beginTransaction() {
        // A nested begin gets the same Transaction back instead of a new one, so all callers share
        // one latest-version cache.
        if (transaction == null) {
            transaction = new Transaction(this);
        } else if (isDebugEnabled) {
            log.debug("Started a transaction when one was already active. Extending the current session.");
        }

        return transaction;
    }

    /**
     * Gets the current active transaction
     */
    public Transaction getCurrentTransaction() {
        return transaction;
    }

    void unbindTransaction() {
        transaction = null;
    }

    // update convenience

    /**
     * Forces this Session to track an object, replacing any version of it
     * already tracked under the same handle.
     */
    public void saveOrUpdate(Persistent p) {
        PersistenceData persistenceData = p.getPersistenceData();
        String path = persistenceData.getPath();

        if (path == null) {
            throw new IllegalArgumentException("Cannot persist a Persistent which has no path.");
        }

        // if this is an unpersisted persistent, we have to set the relative
        // version cursor to 1.
        if (persistenceData.getRelativeVersion() == 0) {
            // After this, relativeVersion equals versionCount (1 == 1), so
            // getUnsavedPersistentFromCache accepts the object as the latest version.
            persistenceData.setRelativeVersion(1);
            persistenceData.setVersionCount(1);
        }

        // if there is a persistent in the cache in the exact same position,
        // replace it.
        Handle h = new Handle(p);
        // The old entry is removed before trackPersistent runs, so replacing an object does not
        // count against maxSessionSize.
        Persistent tracked = handle2trackedPersistents.remove(h);

        if (tracked != null) {
            // explicitly remove this path version from the path2version map
            // structure
            SortedSet<Integer> versions = path2versions.remove(path);

            if (versions != null) {
                // The set is taken out and put back only if it still holds versions, which keeps
                // the rule that no path maps to an empty set.
                versions.remove(h.getVersion());

                if (!versions.isEmpty()) {
                    path2versions.put(path, versions);
                }
            }

            if (isDebugEnabled) {
                log.debug("Overwriting version of " + path + " currently in session cache.");
            }
        }

        // This adds the version back under the path, so a replaced handle ends up tracked exactly
        // once.
        trackPersistent(p);
    }

    /**
     * remove the persistent for a path from the persistent tables
     */
    public void purgePersistentForPath(String path) {
        org.hibernate.Session hibernateSession = repository.getTxManager().getSession();
        // check if the persistent has been modified. We don't want traps like
        // deleting gobs of stuff only to discover it's still being used when we
        // commit.
        Handle handle = new Handle(path, -1);
        // The -1 handle asks for the latest version, which is then tracked in this Session like
        // any other read.
        Persistent p = restore(handle);
        if (p == null) {
            throw new IllegalArgumentException("Cannot purge persistent " + path + " because it does not exist.");
        }
        PersistenceData persistenceData = p.getPersistenceData();

        // The dirty check runs before any delete, so a modified object stops the purge before the
        // database changes.
        if (persistenceData.isDirty()) {
            throw new IllegalArgumentException("Cannot purge persistent " + path + " because it has been modified.");
        }

        // Metadata points at records through meta.record, so it is deleted before the records it
        // refers to.
        Query q = hibernateSession.createQuery("delete from GenericRecordMetadata meta "
                + "  where exists "
                + "       (select 1 from PersistentRecord rec "
                + "           where meta.record=rec and rec.path=:path)");

        q.setParameter("path", path);
        q.executeUpdate();

        q = hibernateSession.createQuery("delete from LatestVersionEntry where path=:path");
        q.setParameter("path", path);
        q.executeUpdate();

        q = hibernateSession.createQuery("delete from PersistentRecord where path=:path");
        q.setParameter("path", path);
        // Records go last, after the rows that name their path.
        q.executeUpdate();

        // The caches drop it now, for this Session's reads, and again once the purge commits, so
        // that no purged version is restored.
        repository.purgeCaches();
        repository.getTxManager().queuePostCommitWork(repository::purgeCaches);

        // save this path so that we know to filter all queries from here on out
        purgedPaths.add(path);

        // The purged versions are no longer tracked, so this Session does not restore them.
        path2versions.remove(persistenceData.getPath());
        handle2trackedPersistents.keySet().removeIf(h -> h.getPath().equals(persistenceData.getPath()));
    }

    /**
     * This returns the live list, not a copy.
     */
    List<String> getPurgedPaths() {
        return purgedPaths;
    }

    // single reads

    @SuppressWarnings("unchecked")
    @Deprecated
    public <T extends Persistent> T restore(Class<T> clazz, String path) {
        // Only the path of this handle is used, so the path takes the same form as the cache keys
        // built from Handles.
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);
        T result = reader.readPersistent(clazz, path);

        if (result != null) {
            // this is where we try to make sure if this is being overwritten
            // directly in the session (in case of user or other saver), that we
            // return that
            result = (T) filterFromCacheOrTrack(result);
        } else {
            // With no stored version, the path may still exist as a new, unsaved object that is
            // tracked only in this Session.
            result = (T) getUnsavedPersistentFromCache(path);
        }
        
        return result;
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public <T extends Persistent> T restore(Class<T> clazz, String path, int version) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);
        T result = null;

        // A version of zero or less means the latest one. Only in that case can an unsaved cached
        // object stand in for a missing database row.
        if (version <= 0) {
            result = reader.readPersistent(clazz, path);
        } else {
            result = reader.readPersistent(clazz, path, version);
        }

        if (result != null) {
            result = (T) filterFromCacheOrTrack(result);
        } else if (version <= 0) {
            result = (T) getUnsavedPersistentFromCache(path);
        }

        return result;
    }
    
    public List<Persistent> restoreForHandlesIntoListWithoutLatestVersionCount(List<Handle> handles) {
        // The values come from a HashMap, so input order is not kept, duplicate handles show up
        // once, and handles that resolve to nothing are left out.
        return new ArrayList<Persistent>(
            restoreForHandlesIntoMapWithoutLatestVersionCount(handles)
                .values());
    }
    
    public Map<Handle, Persistent> restoreForHandlesIntoMapWithoutLatestVersionCount(Collection<Handle> handles) {
        PersistentReader reader = new PersistentReader(repository, this);
        
        if(isDebugEnabled) {
            log.debug("restoreForHandlesInMap for " + handles.size() + " handles.");
        }
        
        // Special opportunity for drill through this session's cache so no DB 
        // hit if possible
        
        // It's straight O(n), but it's small and it saves a DB hit.        
        Map<Handle, Persistent> resolved = new HashMap<Handle, Persistent>();
        Set<Handle> unresolvedHandles = new HashSet<Handle>();
        
        for(Handle handle : handles) {
            // A handle given more than once is looked up only once.
            if( resolved.containsKey(handle)
             || unresolvedHandles.contains(handle) ) {
                continue;
            }    
            
            Persistent p;
            
            // A latest-version handle is served from the cache only when the cached copy's cursor
            // is at its latest version. Any other handle needs an exact tracked match.
            if(handle.isForLatestVersion()) {
                p = getUnsavedPersistentFromCache(handle.getPath());
            } else {
                p = handle2trackedPersistents.get(handle);
            }
            
            if(p != null) {
                resolved.put(handle, p);
            } else {
                unresolvedHandles.add(handle);
            }
        }
        
        if(isDebugEnabled) {
            log.debug(resolved.size() + " resolved, " + unresolvedHandles.size() + " unresolved.");
        }
        
        // Only handles the cache could not answer go to the database.
        Map<Handle, Persistent> result = 
            reader.getPersistentMapForHandles(unresolvedHandles);
        
        for (Map.Entry<Handle, Persistent> entry : result.entrySet()) {
            resolved.put(entry.getKey(), filterFromCacheOrTrack(entry.getValue()));
        }
    
        return resolved;
    }
    
    public List<Persistent> restoreLatestWithPathsWithoutLatestVersionCount(List<String> paths) {
        PersistentReader reader = new PersistentReader(repository, this);
        List<Persistent> result = reader.readLatestWithPaths(paths);

        // Convert the un-obtained persistents to one obtained from this session
        // if it has already been fetched
        for (int i = 0; i < result.size(); i++) {
            // Entries are replaced in place, so the reader must return a mutable list.
            result.set(i, filterFromCacheOrTrack(result.get(i)));
        }

        return result;
    }

    public Persistent readLatestWithPathWithoutLatestVersionCount(String path) {
        PersistentReader persistentReader = new PersistentReader(repository, this);

        // This result is neither checked against nor added to the session cache. It can be a
        // different instance from one already tracked for the same path.
        return persistentReader.readLatestWithPath(path);
    }

    public Persistent restore(Handle handle) {
        if(isTraceEnabled) {
            log.trace(String.format("Restoring object with handle '%s'", handle.toString()));
        }

        PersistentReader reader = new PersistentReader(repository, this);
        Persistent result = null;

        // The cache is checked first only for latest-version handles. A handle for a specific
        // version always reads from the database, and filterFromCacheOrTrack then prefers a
        // tracked instance.
        if (handle.isForLatestVersion()) {
            result = getUnsavedPersistentFromCache(handle.getPath());
        } else {
            if(isTraceEnabled) {
                if(handle.getVersion()==null) {
                    log.trace("handle version is null");
                } else {
                    log.trace(String.format("Handle version %d does not equal -1", 
                        handle.getVersion()));
                }
            }
        }

        if (result == null) {
            result = reader.readPersistentForHandle(handle);
        } else {
            if(isTraceEnabled) {
                log.trace("Persistent restored from cach skipping db check");
            }
        }

        if (result != null) {
            result = filterFromCacheOrTrack(result);
        } else {
            if(isTraceEnabled) {
                log.trace(String.format("No result returned from " + 
                "readPersistentForhandle '%s'", handle.toString()));
            }
        }

        return result;
    }

    // Queries

    /**
     * Retrieve a Map of paths to the latest version for those paths that:
     * 1. are like the partialPath argument
     * 2. are not deleted
     * 
     * @param partialPath A path to search for latest versions under. Uses trailing wildcard.
     * @return Map from paths to latest versions of those paths
     */
    public Map<String, Integer> getLatestVersionsForPathLike(String partialPath) {
        return getLatestVersionsForPathLike(partialPath, true);
    }

    /**
     * Retrieve a Map of paths to the latest version for those paths that:
     * 1. are like the partialPath argument
     * 2. are not deleted (if excludeDeleted is true)
     * 
     * @param partialPath A path to search for latest versions under. Uses trailing wildcard.
     * @return Map from paths to latest versions of those paths
     */
    public Map<String, Integer> getLatestVersionsForPathLike(String partialPath, boolean excludeDeleted) {
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.getLatestVersionsForPathLike(partialPath, excludeDeleted);
    }

    public List<Persistent> getLatestPersistentsWithAllMetadata(
        RecordMetadataCondition... conditions) {
        return getLatestPersistentsWithAllMetadata(false, conditions);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Persistent getLatestPersistentWithAllMetadata(
        boolean excludeDeleted, RecordMetadataCondition... conditions) throws RuntimeException {
        PersistentReader reader = new PersistentReader(repository, this);
        Persistent restoredPersistent = reader.
            getLatestPersistentWithAllMetadata(excludeDeleted, conditions);
        Persistent result = null;

        if (restoredPersistent != null) {
            result = filterFromCacheOrTrack(restoredPersistent);
        }

        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Persistent> getLatestPersistentsWithAllMetadata(boolean excludeDeleted, 
        RecordMetadataCondition... conditions) {
        List<Persistent> result = new ArrayList<Persistent>();
        PersistentReader reader = new PersistentReader(repository, this);
        List<Persistent> restoredPersistents = reader.
            getLatestPersistentsWithAllMetadata(excludeDeleted, conditions);

        for (Persistent persistent : restoredPersistents) {
            result.add(filterFromCacheOrTrack(persistent));
        }

        return result;
    }

    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(String path, 
        RecordMetadataCondition... conditions) {
        return getLatestPersistentsWithAllMetadataInPath(path, false, conditions);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(
        String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<Persistent> result = new ArrayList<Persistent>();
        PersistentReader reader = new PersistentReader(repository, this);
        List<Persistent> restoredPersistents = reader.
            getLatestPersistentsWithAllMetadataInPath(path, excludeDeleted, conditions);

        for (Persistent persistent : restoredPersistents) {
            result.add(filterFromCacheOrTrack(persistent));
        }

        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Persistent getLatestPersistentWithAllMetadataInPath(String path, boolean excludeDeleted, 
        RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);
        Persistent restoredPersistent = reader.
            getLatestPersistentWithAllMetadataInPath(path, excludeDeleted, conditions);
        Persistent result = null;

        if (restoredPersistent != null) {
            result = filterFromCacheOrTrack(restoredPersistent);
        }

        return result;
    }
    
    /**
     * These lookups pass reader results straight through without tracking them in this Session.
     */
    public Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getPersistentWithMetadataAndVersion(version, conditions);
    }

    public Persistent getPersistentWithMetadataAndVersion(int version, String path, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getPersistentWithMetadataAndVersion(version, path, conditions);
    }

    public Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getPersistentWithMetadataAtCommit(commit, conditions);
    }

    public Persistent getPersistentWithMetadataAtCommit(long commit, String path, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getPersistentWithMetadataAtCommit(commit, path, conditions);
    }

    /**
     * Every version returned here is untracked, so changes to them are not picked up by
     * getDirtyPersistents.
     */
    public List<Persistent> getAllPersistentVersionsInPath(String path) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getAllPersistentVersionsInPath(path);
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public <T extends Persistent> T restoreForCommit(Class<T> clazz, String path, long commit) {
        path = new Handle(path, -1).getPath();
        
        PersistentReader reader = new PersistentReader(repository, this);

        T result = reader.readPersistentForCommit(clazz, path, commit);

        if (result != null) {
            result = (T) filterFromCacheOrTrack(result);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public <T extends Persistent> List<T> restoreAllInPath(Class<T> clazz, String path) {
        return restoreAllInPath(clazz, path, false);
    }


    @SuppressWarnings("unchecked")
    public <T extends Persistent> List<T> 
        restoreAllInPathIncludingDeleted(Class<T> clazz, String path) {
        return restoreAllInPath(clazz, path, true);
    }


    @SuppressWarnings("unchecked")
    private <T extends Persistent> List<T> restoreAllInPath(Class<T> clazz, 
            String path, boolean includeDeleted) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);
        List<T> results = reader.readAllInPath(clazz, path, includeDeleted);
        List<T> finalResult = new ArrayList<T>();

        // Each database result is swapped for the instance already tracked under its handle, if
        // there is one.
        for (T result : results) {
            // favor a version of this object already tracked in this session
            result = (T) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        // Perform cache search to include any dirty objects
        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        if(isDebugEnabled) {
            log.debug(String.format(
                "restoreAllInPath resolved %s persistents with class %s in path %s", 
                persistentResults.size(), 
                clazz.getCanonicalName(),
                path));
        }

        // Tracked objects directly under the path that the database did not return, such as new
        // unsaved ones, are appended after the database results.
        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(
            path, persistentResults);

        for (Persistent cacheResult : cacheResults) {
            finalResult.add((T)cacheResult);
        }

        return finalResult;
    }
   
    @SuppressWarnings("unchecked")
    public <T extends Persistent> List<T> restoreAllLikePath(Class<T> clazz, 
            String path, boolean includeDeleted) {
        PersistentReader reader = new PersistentReader(repository, this);
        List<T> results = reader.readAllLikePath(clazz, path, includeDeleted);
        List<T> finalResult = new ArrayList<T>();

        for (T result : results) {
            // favor a version of this object already tracked in this session
            result = (T) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        // Perform cache search to include any dirty objects
        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);
         
        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(
            path, persistentResults);

        for (Persistent cacheResult : cacheResults) {
            finalResult.add((T)cacheResult);
        }


        return finalResult;
    }

    @SuppressWarnings("unchecked")
    public <T extends Persistent> List<T> restoreAllInPartialPathModifiedSince(Class<T> clazz, String path, Long modifiedSince) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);
        List<T> results = reader.readAllLikePathSinceTime(clazz, path, modifiedSince);
        List<T> finalResult = new ArrayList<T>();

        for (T result : results) {
            // favor a version of this object already tracked in this session
            result = (T) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        //Perform cache search to include any dirty objects
        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(
                path, persistentResults);

        for (Persistent cacheResult : cacheResults) {
            finalResult.add((T)cacheResult);
        }

        return finalResult;
    }

    @SuppressWarnings("unchecked")
    public <T extends Persistent> List<T> 
        restoreAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);
        // Results at a past commit are not merged with unsaved cached objects.
        List<T> results = reader.readAllInPathForCommit(clazz, path, commit);
        List<T> finalResult = new ArrayList<T>();

        for (T result : results) {
            // favor a version of this object already tracked in this session
            result = (T) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        return finalResult;
    }

    // private helpers

    /**
     * Only allows one version of a persistent per transaction unless the user
     * has override it by executing
     * {@link Session#saveOrUpdate(Persistent)} on an instance, so all changes
     * to the Persisent (recursively) and any new persistents will be tracked in
     * later calls.
     */
    private Persistent filterFromCacheOrTrack(Persistent target) {
        // The first instance tracked for a handle wins for the rest of the Session. A later read
        // of the same handle returns that instance, so edits made in this transaction are seen,
        // and the freshly read copy is dropped.
        PersistenceData persistenceData = target.getPersistenceData();
        String path = persistenceData.getPath();

        Handle targetHandle = new Handle(target);
        Persistent cached = handle2trackedPersistents.get(targetHandle);

        if (cached == null) {
            if ( isTraceEnabled ) {
                log.trace(
                    "Cache miss for handle: " + targetHandle.toString());
            }
            
            trackPersistent(target);
            return target;
        } else {
            if ( isTraceEnabled ) {
                log.trace(
                    String.format(
                        "Favoring Persistent with path '%s' found in session " + 
                        "cache", path));
            }
            
            return cached;
        }
    }

    /**
     * Returns the tracked object with the highest version for the path, but only when its
     * relativeVersion equals its versionCount. For example, with versionCount 3 and
     * relativeVersion 2 this returns null, and callers fall back to the database.
     */
    private Persistent getUnsavedPersistentFromCache(String path) {
        SortedSet<Integer> versions = path2versions.get(path);

        if (versions != null) {
            // get the last
            int version = versions.last();
            Handle handle = new Handle(path, version);

            Persistent cachedResult = handle2trackedPersistents.
                get(handle);

            // We only return the last version if the cursor points
            // at the latest version
            if ( cachedResult != null) {
                PersistenceData persistenceData = 
                    cachedResult.getPersistenceData();

                int relativeVersion = persistenceData.getRelativeVersion();
                int versionCount = persistenceData.getVersionCount();

                if ( relativeVersion == versionCount ) {
                    if(isTraceEnabled) {
                        log.trace(
                            String.format("Found cached result for handle '%s'", 
                            handle.toString()));
                    }
                    return cachedResult;
                } else {
                    if(isTraceEnabled) {
                        log.trace(    
                            String.format("Relative version '%d'" +
                            " does not equal " + 
                            "version count '%d'" ,
                            relativeVersion, versionCount));
                    }
                } 
            } else {
                if(isTraceEnabled) {
                    log.trace(
                        String.format(
                            "cachedResult was null for Handle '%s'", 
                        handle.toString()));
                }
            }
        } else {
            if(isTraceEnabled) {
                log.trace(String.format("No versions for path '%s' in this Session", 
                    path));
            }
        }
        return null;
    }


    /**
     * Every tracked object is scanned, so the cost grows with the session size rather than with
     * the folder size.
     */
    private Set<Persistent> getUnsavedPersistentsInPathFromCache(
            String latestPath, List<Persistent> currentResult) {
        latestPath = new Handle(latestPath, -1).getPath();
        Set<String> currentResultPaths = new HashSet<String>();

        for (Persistent p : currentResult) {
            currentResultPaths.add(p.getPersistenceData().getPath());
        }

        Set<Persistent> result = new HashSet<Persistent>();

        for (Persistent cached : handle2trackedPersistents.values()) {
            PersistenceData cachedData = cached.getPersistenceData();
            String cachedPath = cachedData.getPath();

            // Only direct children pass. With latestPath "/a", cachedPath "/a/b" leaves "/b" (last
            // slash at 0) and is kept. "/a/b/c" leaves "/b/c" (last slash at 2) and "/ab" leaves
            // "b" (no slash), so both are skipped.
            if (cachedPath.startsWith(latestPath)) {
                String pathAfterSearch = cachedPath.substring(latestPath.length());

                if (pathAfterSearch.lastIndexOf("/") == 0) {
                    // The result is a member of the folder we are resolving
                    // search

                    if (!currentResultPaths.contains(cachedPath)) {
                        result.add(cached);
                    }
                }
            }
        }

        return result;
    }


    /**
     * This takes Object so a reader result of the wrong type fails here with a message, not with a
     * ClassCastException at the caller.
     */
    private void trackPersistent(Object target) {
        if ( target instanceof Persistent) {
            // The check runs before insertion, so with a limit of 100 the 101st distinct handle
            // throws and the session never goes over the limit.
            if (maxSessionSize > 0 && this.getSessionSize() >= maxSessionSize) {
                failForSessionSizeExceeded();
            }
            
            Persistent persistent = (Persistent) target;
            Handle h = new Handle(persistent);
            SortedSet<Integer> versions = path2versions.get(h.getPath());

            // The version set for a path is created when its first version is tracked.
            if (versions == null) {
                if(isTraceEnabled) {
                    log.trace(
                        String.format(
                         "Creating new sorted set for first persistent with path '%s'", 
                          h.getPath()));
                }
                
                versions = new TreeSet<Integer>();
                path2versions.put(h.getPath(), versions);
            }

            versions.add(h.getVersion());
            handle2trackedPersistents.put(h, persistent);

            if (isDebugEnabled) {
                log.debug(String.format("Now tracking persistent with handle '%s'", 
                    h.toString()));
            }
        } else {
            throw new RuntimeException("Cannot restore a "
                    + target.getClass() + " (" + target
                    + ") because it does not implement Persistent.");
        }
    }

    // interface

    int getMaxSessionSize() {
        return maxSessionSize;
    }

    int getSessionSize() {
        return handle2trackedPersistents.size();
    }

    /**
     * This set and getDirtyAndDeletedPersistents never overlap: dirty objects are split by their
     * deleted flag, and objects that are not dirty appear in neither.
     */
    Set<Persistent> getDirtyPersistents() {
        Set<Persistent> result = new HashSet<Persistent>();

        for (Persistent persistent : handle2trackedPersistents.values()) {
            PersistenceData persistenceData = persistent.getPersistenceData();

            if (persistenceData.isDirty() && !persistenceData.isDeleted()) {
                result.add(persistent);
            }
        }

        log.debug("Session " + this + " has " + result.size()
                + " dirty persistents.");

        return result;
    }

    Set<Persistent> getDirtyAndDeletedPersistents() {
        Set<Persistent> result = new HashSet<Persistent>();

        for (Persistent persistent : handle2trackedPersistents.values()) {
            PersistenceData persistenceData = persistent.getPersistenceData();

            if ( persistenceData.isDeleted() && persistenceData.isDirty() ) {
                result.add(persistent);
            }
        }

        log.debug("Session " + this + " has " + result.size()
                + " deleted persistents.");

        return result;
    }

    // commit and restore commit

    public Commit getCommit(long id) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.readCommit(id);
    }

    public <T extends Persistent> List<Commit> getCommitsForPersistent(T persistent) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.readCommitsForPersistent(persistent.getPersistenceData().getPath());
    }

    public List<Commit> getCommitsForPersistent(String path) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.readCommitsForPersistent(path);
    }

    public List<Commit> getCommitsForPath(String path) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.readCommitsForPath(path);
    }

    /**
     * get a map of (version, commit timestamp) pairs, so that the consumer can
     * see when the stuff happened and when the version was committed
     */
    public Map<Integer, Long> getVersionsAndCommitTimesForPath(String path) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getVersionsAndCommitTimesForPath(path);
    }

    // version lookup

    public <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getVersionCountForPersistent(persistent);
    }

    public <T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getVersionForCommit(persistent, commit);
    }

    public boolean persistentExistsUnderPath(String path) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.persistentExistsUnderPath(path);
    }

    public Persistent getPersistentForRecord(PersistentRecord record) {
        PersistentReader reader = new PersistentReader(repository, this);
        Persistent result = reader.restore(record);

        if (result != null) {
            result = filterFromCacheOrTrack(result);
        }

        return result;
    }

    public boolean doesPersistentWithMetadataExistInLikePath( 
            String path, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.doesPersistentWithMetadataExistInLikePath(path, conditions);
    }

    // Cache integration

    /**
     * Versions can be cached for the purposes of version resolution in the handle intercept process
     */
    void cacheLatestVersion(String path, Integer version) {
        // Nothing is cached without an active transaction, or for a null or non-positive version.
        if (transaction != null && path != null 
                && version != null && version > 0) {
            transaction.getLatestVersionCache().put(path, version);
        }
    }

    Integer getCachedLatestVersion(String path) {
        if (transaction != null && path != null) {
            return transaction.getLatestVersionCache().get(path);
        }
        
        return null;
    }

    long getLatestVersionCacheCommit() {
        if ( transaction == null) {
            // With no transaction, 0 is returned.
            return 0;
        }

        return transaction.getLatestVersionCache().commit;
    }

    
    // cleanup
    
    public void close(){       
        // This only unbinds the Session from the repository. Tracked objects and any bound
        // transaction stay in this instance.
        repository.unbindSession();
    }

    /**
     * The size limit is reached through this method, which always throws.
     */
    void failForSessionSizeExceeded() {
        String msg = String.format("VC session size limit reached for loaded persistent " + 
            "objects (limit=%d). Failing request to prevent memory exhaustion. Increase " + 
            "server.vc.maxSessionSize in installed.properties to raise the limit or set to zero to " + 
            "disable it.", maxSessionSize);
        throw new VersionedObjectLoadLimitExceededException(msg);
    }
}
