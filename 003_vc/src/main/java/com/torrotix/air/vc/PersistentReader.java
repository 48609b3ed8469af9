/*
 * Reads versioned records from a Hibernate-backed store and rebuilds them as Persistent objects,
 * by handle, path, version, commit, time or metadata conditions. Each lookup first selects
 * PersistentRecord rows, directly or through LatestVersionEntry rows, and then passes them to the
 * restore methods. Those methods normalise the stored XML to UTF-8 bytes, wrap it in a
 * CachedPersistentRecord, parse it with DOM, and let a helper chosen by the root element name
 * rebuild the object. The result is stamped with path, commit and version data, shown to every
 * registered read interceptor, and stored in the ehcache read cache before the Hibernate entity is
 * evicted. A Session, when one is given, adds a per-path cache of latest version numbers and a
 * size limit that caps query results and can fail the session.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.exceptions.MultiplePersistentsFoundException;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.interceptors.ReadInterceptor;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Gets its Hibernate sessions, helper registry and record cache from the Repository. The optional
 * Session adds latest-version caching and session size limits; without it both are switched off.
 */
public class PersistentReader {
    private static final Logger log = Logger.getLogger(PersistentReader.class);
    
    private Repository repository;
    /**
     * Taken from the repository once. It may be null, in which case every cache lookup misses and
     * cache() stores nothing.
     */
    private Cache readCache;
    /**
     * Read once at construction, so a later change to the logger level is not seen by this
     * instance for the guarded trace calls.
     */
    private boolean isTraceEnabled;
    /**
     * Null when the one-argument constructor is used. Every use checks for null, so without a
     * session no latest versions are cached and getMaxResultsSettingForSessionSizeLimit returns 0,
     * which means no limit.
     */
    private Session vcSession;

    /**
     * Builds a reader with no Session, so reads are bounded only by the queries themselves.
     */
    public PersistentReader(Repository repository) {
        this.repository = repository;
        this.readCache = repository.getPersistentRecordCache();
        this.isTraceEnabled = log.isTraceEnabled();

    }

    /**
     * Builds a reader that shares the given Session's latest-version cache and size accounting
     * with every read it makes.
     */
    public PersistentReader(Repository repository, Session vcSession) {
        this.repository = repository;
        this.vcSession = vcSession;
        this.readCache = repository.getPersistentRecordCache();
        this.isTraceEnabled = log.isTraceEnabled();
    }

    /**
     * Asks the repository's transaction manager on every call instead of holding a session, so
     * each query runs in whatever Hibernate session that manager supplies at the time.
     */
    private org.hibernate.Session getSession() {
        return repository.getTxManager().getSession();
    }

    /**
     * Hibernate's get returns null when no Commit has this id.
     */
    Commit readCommit(long id) {
        return (Commit) getSession().get(Commit.class, Long.valueOf(id));
    }

    List<Commit> readCommitsForPersistent(String path) {
        return readCommitsForPath(path);
    }

    /**
     * Matches by prefix: MatchMode.START turns "docs/a" into "docs/a%", which matches "docs/a"
     * itself and any path that starts with it. "distinct" keeps a commit that touched several
     * matching paths from appearing more than once, and results come back in ascending commit id
     * order.
     */
    List<Commit> readCommitsForPath(String path) {
        org.hibernate.Session session = getSession();

        Query query = session.createQuery(
                "select distinct c from " +
                "  Commit c, CommitPathEntry e " +
                "where " +
                "  e.commit = c " +
                " and e.path like :path " +
                " order by c.id");
        query.setParameter("path", MatchMode.START.toMatchString(path));

        return query.list();
    }

    /**
     * Maps each relative version of an exact path to the time of the commit that wrote it. The
     * join keeps only records whose path and commit match the CommitPathEntry, and the
     * LinkedHashMap keeps the query's descending-version order, so the first key is the highest
     * version.
     */
    public Map<Integer, Long> getVersionsAndCommitTimesForPath(String path) {
        Map<Integer, Long> results = new LinkedHashMap<>();
        Query query = getSession().createQuery(
                "select p.relativeVersion, c.time from " +
                " Commit c, CommitPathEntry e, PersistentRecord p " +
                "where e.path = :path " +
                "and e.commit = c " +
                "and e.commit = p.commit " +
                "and p.path = e.path " +
                "order by p.relativeVersion desc");
        query.setParameter("path", path);

        List<Object[]> objects = query.list();
        for (Object[] entry : objects) {
            results.put(Util.toInteger(entry[0]), Util.toLong(entry[1]));
        }
        return results;
    }

    <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        // The count depends only on the path held in the persistence data, not on the version
        // loaded into this object.
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        return getVersionCountForPath(path);
    }

    /**
     * Returns the latest relative version recorded for the path and uses it as the version count.
     * The Session cache is tried first; on a miss the LatestVersionEntry row is queried and the
     * answer is cached for later calls.
     */
    Integer getVersionCountForPath(String path) {
        if (vcSession != null) {
            Integer count = vcSession.getCachedLatestVersion(path);
            if (count != null) {
                return count;
            }
        }

        String queryString = "select " +
                "  lve.relativeVersion " +
                "from " +
                "  LatestVersionEntry lve " +
                "where " +
                "  lve.path = :path";
        Query query = getSession().createQuery(queryString);
        query.setParameter("path", path);
        // uniqueResult expects at most one LatestVersionEntry per path; Hibernate throws if the
        // query returns more than one row.
        Object result = query.uniqueResult();
        Integer count;

        if (result != null) {
            count = Util.toInteger(result);
        } else {
            // A path without a LatestVersionEntry reports 0.
            count = 0;
        }

        // The 0 for an unknown path is cached as well, so repeated checks for a missing path
        // within the session skip the query.
        if (vcSession != null) {
            vcSession.cacheLatestVersion(path, count);
        }

        return count;
    }

    /**
     * Batch form of getVersionCountForPath. Unlike the single form, a path with no
     * LatestVersionEntry is simply absent from the map rather than mapped to 0, and the restore
     * methods then fall back to the record's own version.
     */
    Map<String, Integer> getVersionCountForPaths(Set<String> recordPaths) {
        Map<String, Integer> result = new HashMap<>();
        // Copied so that cache hits can be removed without touching the caller's set.
        List<String> pathList = new ArrayList<>(recordPaths);

        if (vcSession != null) {
            // Cache hits are moved into the result and dropped from the list, so only the
            // remaining paths reach the database.
            Iterator<String> i = pathList.iterator();
            while (i.hasNext()) {
                String path = i.next();
                Integer count = vcSession.getCachedLatestVersion(path);
                if (count != null) {
                    result.put(path, count);
                    i.remove();
                }
            }
        }

        // load version count unless we have a cached version
        for (List<String> chunk : Util.chunkInClause(pathList)) {
            // One query per chunk; each row gives a path and its latest relative version.
            String queryString = "select " +
                    "  lve.path, lve.relativeVersion " +
                    "from " +
                    "  LatestVersionEntry lve " +
                    "where " +
                    "  lve.path in :paths";

            Query query = getSession().createQuery(queryString);
            query.setParameterList("paths", chunk);

            for (Object rawResult : query.list()) {
                Object[] rawResultArray = (Object[]) rawResult;
                String path = (String) rawResultArray[0];
                Integer count = Util.toInteger(rawResultArray[1]);

                result.put(path, count);

                // Each loaded count is cached, so a later single-path lookup in the same session
                // skips its query.
                if (vcSession != null) {
                    vcSession.cacheLatestVersion(path, count);
                }
            }
        }

        return result;
    }

    <T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
        // Counts the records for the path whose commit id is at or below the given commit and
        // treats that count as the version. For example, with records at commits 5, 9 and 12,
        // commit 10 gives 2.
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.setProjection(Projections.rowCount());
        return Util.toInteger(criteria.uniqueResult());
    }

    /**
     * Matches by prefix, so "docs/" becomes the pattern "docs/%". Returns each matching path with
     * its latest relative version, and with excludeDeleted only paths whose latest entry is not
     * deleted.
     */
    public Map<String, Integer> getLatestVersionsForPathLike(String partialPath, boolean excludeDeleted) {
        String queryString = "select " +
            "  lve.path, lve.relativeVersion " +
            "from " +
            "  LatestVersionEntry lve " +
            "where " +
            "  lve.path like :path";
        if(excludeDeleted) {
            queryString += " and lve.deleted = false";
        }

        Query q = getSession().createQuery(queryString);
        q.setParameter("path", MatchMode.START.toMatchString(partialPath));
        List<Object[]> rows = q.list();

        Map<String, Integer> result = new HashMap<>();
        for (Object[] row : rows) {
            String path = (String)row[0];
            Integer version = Util.toInteger(row[1]);
            result.put(path, version);
        }

        return result;
    }

    /**
     * A null path lets the underlying query match every path. Version counts for all matched
     * records are looked up in one batch, and any record that fails to restore is logged and left
     * out of the list.
     */
    List<Persistent> getLatestPersistentsWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = 
            getLatestRecordsForConditions(excludeDeleted, null, conditions);
        return new ArrayList<>(restore(recordList).values());
    }

    /**
     * Throws when more than one latest record matches; with none it returns null. The single match
     * is restored with its version count looked up for its path.
     */
    Persistent getLatestPersistentWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = 
            getLatestRecordsForConditions(excludeDeleted, null, conditions);

        if (recordList.size() > 1) {
            throw new MultiplePersistentsFoundException(
                "Found multiple persistents when expecting only one.");
        }

        Persistent results = null;

        if (!recordList.isEmpty()) {
            results = restore(recordList.get(0), false);
        }

        return results;
    }

    /**
     * The path goes straight into a LIKE clause, so the caller supplies any wildcards.
     */
    List<Persistent> getLatestPersistentsWithAllMetadataInPath(String path, boolean excludeDeleted,
    	RecordMetadataCondition... conditions) {
    List<PersistentRecord> recordList = 
            getLatestRecordsForConditions(excludeDeleted, path, conditions);
        return new ArrayList<>(restore(recordList).values());
    }

    /**
     * getLatestRecordForConditions throws when more than one record matches, so this returns a
     * single persistent or null.
     */
    Persistent getLatestPersistentWithAllMetadataInPath(String path,
    	boolean excludeDeleted,
    	RecordMetadataCondition... conditions) {

        PersistentRecord record = 
            getLatestRecordForConditions(path, excludeDeleted, conditions);

        if (record == null) {
            return null;
        }

        return restore(record);
    }

    /**
     * Searches all records, not only latest entries, for the given relative version in any path.
     * When several match, the query keeps the one with the highest commit id.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, 
    	RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = 
            getPersistentRecordForConditions(version, null, null, conditions);
        if (record != null) {
            result = restore(record);
        }

        return result;
    }

    /**
     * As above, but the path is also applied as a LIKE pattern.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, String path, 
    	RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = 
            getPersistentRecordForConditions(version, null, path, conditions);
        if (record != null) {
            result = restore(record);
        }

        return result;
    }

    /**
     * Picks the record with the highest commit id at or below the given commit that meets the
     * conditions. For example, with matches at commits 4 and 11, commit 10 returns the one at 4.
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, 
    	RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = 
            getPersistentRecordForConditions(null, commit, null, conditions);
        if (record != null) {
            result = restore(record);
        }

        return result;
    }

    /**
     * Same commit rule as above, with the path applied as a LIKE pattern.
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, String path,
    	RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = 
            getPersistentRecordForConditions(null, commit, path, conditions);
        if (record != null) {
            result = restore(record);
        }

        return result;
    }

    /**
     * Loads every stored version of one exact path, newest commit first. With skipVersionCount
     * true, restore(list, true) passes no counts, so each result's version count is its own
     * relative version and nothing is cached as the latest.
     */
    List<Persistent> getAllPersistentVersionsInPath(String path) {
        org.hibernate.Session session = getSession();

        Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
        criteria.add(Restrictions.eq("path", path));
        criteria.createAlias("commit", "commit");
        criteria.addOrder(Order.desc("commit.id"));
        // Caps the rows at the room left in the session plus one, so an over-limit result can be
        // noticed by the check that follows.
        applyMaxResultsSettingForSessionSizeLimit(criteria);

        List<PersistentRecord> records = criteria.list();
        checkSessionSizeLimit(records);

        return new ArrayList<>(restore(records, true).values());
    }

    <T extends Persistent> T readPersistent(Class<T> clazz, String path) {
        // The latest version is resolved first, so the read goes through a path-and-version
        // handle; that is the key the read cache stores records under. The cast in the next line
        // is unchecked: clazz fixes only the return type.
        Integer version = getVersionCountForPath(path);
        return (T) readPersistentForHandle(new Handle(path, version));
    }

    <T extends Persistent> T readPersistent(Class<T> clazz, String path, int version) {
        // An Integer version builds a version handle, while the overload below passes a Long to
        // build a commit handle; the boxed type decides which Handle constructor runs.
        return (T) readPersistentForHandle(new Handle(path, Integer.valueOf(version)));
    }

    <T extends Persistent> T readPersistentForCommit(Class<T> clazz, String path, long commit) {
        return (T) readPersistentForHandle(new Handle(path, Long.valueOf(commit)));
    }

    /**
     * Looks through the collection of attached listeners for persistent record read events
     * and notifies each listener that we read a persistent record
     */
    private <T extends Persistent> void runInterceptors(T result) {
        // Interceptors come from the global registry and are called in the order it returns them.
        // Any exception they throw propagates out of restore.
        List<ReadInterceptor> readInterceptors = InterceptorRegistry.getInstance().getReadInterceptors();
        for (ReadInterceptor interceptor : readInterceptors) {
            interceptor.interceptRead(result);
        }
    }

    <T extends Persistent> List<T> readAllInPath(Class<T> clazz, String path, boolean includeDeleted) {
        // Selects the latest entry of each path whose directory equals the given value exactly,
        // optionally without deleted ones, and projects the linked PersistentRecord so that the
        // rows can be restored.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria.add(Restrictions.eq("directory", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("deleted", Boolean.FALSE));
        }
        criteria.setProjection(Projections.property("record"));
        applyMaxResultsSettingForSessionSizeLimit(criteria);

        List<Object> list = criteria.list();
        checkSessionSizeLimit(list);

        return getPersistentResultsFromObjectList(clazz, list);
    }

    <T extends Persistent> List<T> readAllLikePath(Class<T> clazz, String path, boolean includeDeleted) {
        // The path is a raw LIKE pattern, and this query applies neither the max-results cap nor
        // the session size check used by readAllInPath.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria.add(Restrictions.like("path", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("deleted", Boolean.FALSE));
        }
        criteria.setProjection(Projections.property("record"));

        return getPersistentResultsFromObjectList(clazz, criteria.list());
    }

    <T extends Persistent> List<T> readAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        org.hibernate.Session session = getSession();

        // For each record in the directory, the correlated subquery finds that path's highest
        // commit id not after the given commit, so only the state of each path as of that commit
        // survives. Example: records at commits 3 and 8 with commit 5 select the one at 3. If that
        // state is deleted, the path is left out.
        Query query = session.createQuery(
                "select pr from PersistentRecord pr where pr.directory = :path and pr.commit.id = " +
                "(    select max(pr2.commit.id)" +
                "    from PersistentRecord pr2" +
                "    where pr2.path = pr.path" +
                "    and pr2.commit.id <= :commit" +
                ") " +
                "and pr.deleted = :false");
        query.setParameter("path", path);
        query.setParameter("commit", commit);
        // The boolean is bound as a named parameter called "false" rather than written as a
        // literal in the query.
        query.setParameter("false", Boolean.FALSE);

        applyMaxResultsSettingForSessionSizeLimit(query);

        List<Object> list = query.list();
        checkSessionSizeLimit(list);

        return getPersistentResultsFromObjectList(clazz, list);

    }

    <T extends Persistent> List<T> readAllLikePathSinceTime(Class<T> clazz, String partialPath, Long time) {
        // Finds the smallest commit id among commits whose time is strictly after the given time;
        // that id becomes the inclusive lower bound for the following read.
        Criteria commitCriteria = getSession().createCriteria(Commit.class)
                .add(Restrictions.gt("time", time))
                .setProjection(Projections.min("id"));

        Object commitCriteriaResult = commitCriteria.uniqueResult();
        // min() over no rows yields null, meaning no commit is newer than the time, so there is
        // nothing to read.
        if (commitCriteriaResult == null) {
            return new ArrayList<>();
        }

        Long minCommitId = Util.toLong(commitCriteriaResult);
        return readAllLikePathSinceCommitInclusive(clazz, partialPath, minCommitId);
    }

    /**
     * Reads all persistent latest version records with commit id greater than or equal to the
     * value provided.
     */
    <T extends Persistent> List<T> readAllLikePathSinceCommitInclusive(Class<T> clazz, String partialPath, Long commit) {
        // Works on latest entries only, so a path appears when its latest version was written at
        // or after the commit. The path is matched as a prefix, and the unchecked cast on the
        // return assumes the caller's type.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria.add(Restrictions.ge("commit", commit));
        criteria.add(Restrictions.like("path", partialPath, MatchMode.START));
        criteria.setProjection(Projections.property("record"));
        applyMaxResultsSettingForSessionSizeLimit(criteria);
        
        List<PersistentRecord> queryResults = criteria.list();
        checkSessionSizeLimit(queryResults);

        return new ArrayList<>((Collection<T>) restore(queryResults).values());
    }


    Persistent readPersistentForHandle(Handle handle) {
        // A cache hit avoids any record query. On a miss the handle decides the lookup: version -1
        // means latest, any other version is exact, and a handle with only a commit means the
        // newest record at or before that commit.
        CachedPersistentRecord cachedRecord = attemptRestoreFromCache(handle);
        PersistentRecord record = null;
        Persistent result = null;

        if (cachedRecord == null) {
            String path = handle.getPath();
            int version = 0;
            Integer handleVersion = handle.getVersion();
            Long handleCommit = handle.getCommit();

            if (handleVersion != null) {
                // If version is -1 then we are querying for the latest version of a persistent, which
                // is conveniently the largest version.
                if (handleVersion.intValue() == -1) {
                    record = getPersistentRecordForLatest(path);
                } else {
                    version = handle.getVersion();
                    record = getPersistentRecord(path, version);
                }
            } else if (handleCommit != null) {
                record = getPersistentRecordForCommit(path, handleCommit);
            } else {
                // A handle with neither a version nor a commit cannot be resolved.
                throw new IllegalArgumentException("Invalid handle: " + handle);
            }
        }

        if (cachedRecord != null) {
            // A cached record is restored with a freshly looked-up version count but is not cached
            // again.
            result = restore(cachedRecord);
        } else if (record != null) {
            // A record loaded from the database is restored, cached and evicted from the Hibernate
            // session.
            result = restore(record);
        } else if (isTraceEnabled) {
            log.trace(String.format("Persistent record not found: handle={%s}", handle));
        }

        return result;
    }

    /**
     * These records come from LatestVersionEntry rows, so each record's own version is its version
     * count and no count queries are needed.
     */
    public List<Persistent> readLatestWithPaths(List<String> paths) {
        List<PersistentRecord> recordList = getLatestPersistentRecordsWithPaths(paths);
        return new ArrayList<>(restoreKnownLatest(recordList).values());
    }

    public Persistent readLatestWithPath(String path) {
        // Deleted latest entries are excluded, so a deleted path reads as null.
        String queryString = "select lve.record from LatestVersionEntry lve where "
                + "  lve.deleted = false "
                + "  and lve.path = :path";

        Query query = getSession().createQuery(queryString);
        query.setParameter("path", path);

        PersistentRecord persistentRecord
            = (PersistentRecord) query.uniqueResult();
        if(persistentRecord == null) {
            return null;
        }

        // skipVersionCount true uses the record's own version as the count; because the two are
        // then equal, cache() also records it as the latest version.
        return restore(persistentRecord, true);
    }

    /**
     * Converts a list of persistent RecordS into a map of Persistents
     */
    public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records) {
        // Looks up version counts for all paths in one batch before restoring.
        return restore(records, false);
    }

    /**
     * Converts a list of persistent RecordS into a map of Persistents
     */
    public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records,
            boolean skipVersionCount) {
        // Keeps the input order; each key is the source record.
        Map<PersistentRecord, Persistent> result = new LinkedHashMap<PersistentRecord, Persistent>();

        // With skipVersionCount the map stays empty, so every count is null; the restore then uses
        // each record's own version and caches the record as not latest.
        Map<String, Integer> path2versionCount = Collections.emptyMap();

        if (!skipVersionCount) {
            Set<String> recordPaths = new HashSet<String>();
            for (PersistentRecord record : records) {
                recordPaths.add(record.getPath());
            }
            // Paths missing from the latest entries are absent from this map and get a null count
            // too.
            path2versionCount = getVersionCountForPaths(recordPaths);
        }

        for (PersistentRecord record : records) {
            // Each record is restored in its own try block, so one failure drops only that record
            // from the map instead of aborting the batch.
            try {
                result.put(record, restore(record, path2versionCount.get(record.getPath())));
            }
            catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "User does not have permission to load persistent record in path: '%s'.",
                        record.getPath()),
                        e);
                }
            }
            catch (Exception e) {
                // Any other failure, such as unparseable XML or a helper that returns null, is
                // logged as an error and the record is skipped.
                log.error(
                    String.format("Exception loading persistent record in path: '%s'.",
                        record.getPath()),
                    e);
            }
        }

        return result;
    }

    /**
     * Same per-record error handling as restore(list), but each record's own version is passed as
     * the count, so every record is cached as the latest version of its path.
     */
    private Map<PersistentRecord, Persistent> restoreKnownLatest(List<PersistentRecord> records) {
        Map<PersistentRecord, Persistent> result = new LinkedHashMap<PersistentRecord, Persistent>();

        for (PersistentRecord record : records) {
            try {
                result.put(record, restore(record, record.getRelativeVersion()));
            }
            catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "User does not have permission to load persistent record in path: '%s'.",
                        record.getPath()),
                        e);
                }
            }
            catch (Exception e) {
                log.error(
                    String.format("Exception loading persistent record in path: '%s'.",
                        record.getPath()),
                    e);
            }
        }

        return result;
    }

    /**
     * Restores the persistent record and caches the record for future use
     */
    public Persistent restore(PersistentRecord record, boolean skipVersionCount) {
        // The choice controls both the version count stamped on the result and whether the cache
        // treats the record as latest.
        Integer versionCount;

        if (skipVersionCount) {
            // Trusts the record to be the latest; use this only for records that came from
            // LatestVersionEntry.
            versionCount = record.getRelativeVersion();
        } else {
            versionCount = getVersionCountForPath(record.getPath());
        }

        return restore(record, versionCount);
    }

    /**
     * Restores from the database record, then caches it. A record counts as latest exactly when
     * the version count equals its relative version. A null or negative count caches it as not
     * latest. The entity is then evicted from Hibernate.
     */
    private Persistent restore(PersistentRecord record, Integer versionCount) {
        // the version count is used to decide whether the record is the latest
        // one in the cache. It may be null, in which case the record's own
        // version is used as the version count.
        Integer relativeVersion = record.getRelativeVersion();
        // Illegal XML characters are replaced before encoding, so the later parse does not fail on
        // them.
        byte[] data = convertXmlToUtf8Bytes(record.getData());
        CachedPersistentRecord cachedRecord = new CachedPersistentRecord(
            record.getPath(), relativeVersion, data, record.getCommitNumber(), record.isDeleted());
        
        // Restore runs before caching, so if parsing or the helper fails the exception propagates
        // and nothing is cached or evicted.
        Persistent result = restore(cachedRecord, versionCount);

        // Example: a count of 4 with relative version 4 marks the record as latest; relative
        // version 3 caches it only under its own key.
        if (versionCount != null && versionCount >= 0) {
            boolean latest = versionCount.equals(relativeVersion);
            cache(cachedRecord, latest);
        }
        else {
            versionCount = relativeVersion;
            cache(cachedRecord, false);
        }

        // detach the record from the hibernate session
        getSession().evict(record);

        return result;
    }

    /**
     * Parses the cached bytes and hands the document to the helper registered under the root
     * element's name, for example "foo" for a document whose root is <foo>. It then overwrites the
     * result's persistence data with the record's path, commit, version, count and deleted flag.
     */
    private Persistent restore(CachedPersistentRecord record, Integer versionCount) {
        String path = record.getPath();
        int relativeVersion = record.getRelativeVersion();

        // A null or negative count falls back to the record's own version; for example, null with
        // relative version 3 stamps a count of 3.
        if (versionCount == null || versionCount < 0) {
            versionCount = relativeVersion;
        }

        // parseRecordXml closes the stream whatever the outcome.
        Document document = parseRecordXml(record.getData(), path, relativeVersion);
        String nodeName = document.getDocumentElement().getNodeName();
        VCHelper <?> helper = repository.getHelperRegistry().getHelper(nodeName);
        Persistent result = (Persistent) helper.restore(document);

        // A helper that yields nothing is reported with the path and version so that the bad
        // record can be found.
        if (result == null) {
            throw new NullPointerException(
                    String.format("Restoring record produced no persistent: handle={%s.%d}", path, relativeVersion));
        }

        PersistenceData persistenceData = result.getPersistenceData();
        persistenceData.setPath(path);
        persistenceData.setCommit(record.getCommit());
        persistenceData.setRelativeVersion(relativeVersion);
        persistenceData.setVersionCount(versionCount);
        persistenceData.internalSetDeleted(record.isDeleted());

        // Interceptors run after the persistence data is set, so they see the path, commit and
        // version.
        runInterceptors(result);

        return result;
    }

    public Persistent restore(PersistentRecord record) {
        // Looks up the count for this one path, which may hit the Session cache.
        return restore(record, getVersionCountForPath(record.getPath()));
    }

    private Persistent restore(CachedPersistentRecord cr) {
        // Used for cache hits in readPersistentForHandle; the count still comes from the
        // latest-version lookup, not from the cache entry.
        return restore(cr, getVersionCountForPath(cr.getPath()));
    }

    public boolean persistentExistsUnderPath(String path) {
        // Prefix match on non-deleted latest entries. Projecting the deleted flag returns a
        // non-null Boolean for any matching row, and setMaxResults(1) keeps uniqueResult from
        // seeing more than one row.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria.add(Restrictions.like("path", path, MatchMode.START));
        criteria.add(Restrictions.eq("deleted", Boolean.FALSE));
        criteria.setProjection(Projections.property("deleted"));
        criteria.setMaxResults(1);
        
        return criteria.uniqueResult() != null;
    }

    public boolean doesPersistentWithMetadataExistInLikePath(String path, 
        RecordMetadataCondition... conditions) {

        // Deleted entries are always excluded here, and the path is used as a LIKE pattern. The
        // whole matching list is loaded just to test whether it is empty.
        List<PersistentRecord> existingObjects =
            getLatestRecordsForConditions(true, path, conditions);

        return (existingObjects != null && existingObjects.size() > 0);
    }


    private PersistentRecord getPersistentRecord(String path, Integer version) {
        // Exact path and relative version; uniqueResult throws if more than one record shares
        // them, and returns null when none does.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("relativeVersion", version));

        PersistentRecord result = (PersistentRecord) criteria.uniqueResult();
        if (result == null) {
            if (isTraceEnabled) {
                log.trace(String.format(
                        "No Persistent record found in vc_persistent_record found with path '%s' and version '%d'",
                        path, version));
            }
        }

        return result;
    }

    private PersistentRecord getPersistentRecordForCommit(String path, Long commit) {
        // Newest record of the path at or before the commit: descending commit order with a limit
        // of 1. With records at commits 2, 6 and 9, commit 7 gives the one at 6 and commit 1 gives
        // null.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);

        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.addOrder(Order.desc("commit.id"));
        criteria.setMaxResults(1);

        PersistentRecord record = (PersistentRecord) criteria.uniqueResult();

        if (record == null) {
            if (isTraceEnabled) {
                log.trace(String.format("No persistent with path '%s' and commit '%d' found", path, commit));
            }
        }

        return record;
    }

    private PersistentRecord getPersistentRecordForLatest(String path) {
        // Reads the latest entry's record without a deleted filter, so a deleted latest version is
        // still returned here.
        String queryString = "select "
                + "  lve.record "
                + "from "
                + "  LatestVersionEntry lve "
                + "where "
                + "  lve.path = :path";

        Query query = getSession().createQuery(queryString);
        query.setParameter("path", path);
        // The limit of one keeps uniqueResult from throwing if the path has more than one entry.
        query.setMaxResults(1);
        PersistentRecord result = (PersistentRecord) query.uniqueResult();

        if (isTraceEnabled) {
            if (result != null) {
                log.trace(String.format("Restored persistent record by LatestVersionEntry: path={%s} version=%d", path, result.getRelativeVersion()));
            } else {
                log.trace(String.format("Expected record in LatestVersionEntry but none found: path={%s}", path));
            }
        }

        return result;
    }

    /**
     * Cache hits are restored directly, using their own version as the count. Misses are split
     * into latest-version paths, read in one batch that excludes deleted entries, and
     * exact-version handles, read in chunked OR queries. Handles whose records are missing,
     * deleted or fail to restore have no entry in the map.
     */
    public Map<Handle, Persistent> getPersistentMapForHandles(Set<Handle> handles) {
        List<String> latestPaths = new ArrayList<String>();
        List<Handle> specificVersionHandles = new ArrayList<Handle>();
        Map<Handle, Persistent> result = new HashMap<Handle, Persistent>();

        // For each handle, see if we can build that Persistent
        // from the read cache, or if not...
        for (Handle handle : handles) {
            CachedPersistentRecord cachedRecord = attemptRestoreFromCache(handle);
            if (cachedRecord != null) {
                // A cached record's own version becomes its version count here.
                result.put(handle, restore(cachedRecord, cachedRecord.getRelativeVersion()));
            }
            else {
                // if this is a handle to the latest version, then batch up latest version query
                if (handle.getVersion().intValue() == -1) {
                    latestPaths.add(handle.getPath());
                }
                else {
                    // otherwise, batch up a "load by handle" query.
                    specificVersionHandles.add(handle);
                }
            }
        }

        // Query for each list. (Chunking happens via the helper methods)
        List<Persistent> latestPersistents = readLatestWithPaths(latestPaths);
        List<PersistentRecord> specificPersistentRecords =
            new ArrayList<PersistentRecord>(specificVersionHandles.size());

        for (List<Handle> chunk : Util.chunkInClause(specificVersionHandles)) {
            specificPersistentRecords.addAll(getRecordsFromSublist(chunk));
            // The check runs on the accumulated list, so the limit applies across all chunks, not
            // just to each query.
            checkSessionSizeLimit(specificPersistentRecords);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Restored %d records from a list of %d paths",
                latestPersistents.size(), latestPaths.size()));
            log.debug(String.format("Restored %d records from a list of %d handles",
                    specificPersistentRecords.size(), specificVersionHandles.size()));
        }

        // Build up the map
        for (Persistent p : latestPersistents) {
            // Keys are rebuilt from each result's path with version -1 rather than taken from the
            // input set.
            result.put(new Handle(p.getPersistenceData().getPath(), -1), p);
        }
        Collection<Persistent> specificPersistents =
            restore(specificPersistentRecords, true).values();

        for (Persistent p : specificPersistents){
            // Keyed by a handle built from the restored object itself.
            result.put(new Handle(p), p);
        }
        return result;
    }

    private List<PersistentRecord> getRecordsFromSublist(List<Handle> handleSubList) {

        // Builds one OR of (path and version) pairs; for handles (a, 2) and (b, 5) the query is
        // (path = a and version = 2) or (path = b and version = 5).
        Criteria criteria =  getSession().createCriteria(PersistentRecord.class);
        Disjunction disjunction = Restrictions.disjunction();
        for (Handle handle : handleSubList) {
            String path = null;
            Integer relativeVersion = null;
            if (handle != null) {
                path = handle.getPath();
                relativeVersion = handle.getVersion();
                // Latest-version handles belong to the other batch, so -1 is rejected here.
                if (relativeVersion == -1)
                    throw new IllegalArgumentException("Relative version must be a positive #");
            }

          disjunction.add(
              Restrictions.and(
                  Restrictions.eq("path", path),
                  Restrictions.eq("relativeVersion", relativeVersion)
              )
          );
        }

        criteria.add(disjunction);
        applyMaxResultsSettingForSessionSizeLimit(criteria);

        List<PersistentRecord> list = criteria.list();
        checkSessionSizeLimit(list);

        return list;
    }

    private List<PersistentRecord> getLatestPersistentRecordsWithPaths(List<String> paths) {
        List<PersistentRecord> result = new ArrayList<PersistentRecord>();

        // One query per chunk of paths; non-deleted latest entries only.
        for (List<String> chunk : Util.chunkInClause(paths)) {
            String queryString = "select "
                    + "  lve.record "
                    + "from "
                    + "  LatestVersionEntry lve "
                    + "where "
                    + "  lve.deleted = false "
                    + "  and lve.path in :paths";

            Query query = getSession().createQuery(queryString);
            query.setParameterList("paths", chunk);
            applyMaxResultsSettingForSessionSizeLimit(query);

            result.addAll(query.list());
            // Checked against the running total, so many small chunks can still fail the session.
            checkSessionSizeLimit(result);
        }

        return result;
    }

    /**
     * Attempts to retrieve the persistent object specified by the handle from a
     * read cache. If not available, a null will be returned.
     */
    private CachedPersistentRecord attemptRestoreFromCache(Handle handle) {
        // Null means a miss: no cache, no entry, or a missing indirection target.
        CachedPersistentRecord result = null;

        // A latest-version handle can only be answered from the cache when the Session knows that
        // path's latest version number.
        if (readCache != null) {
            if (handle.isForLatestVersion()) {
                if (vcSession != null) {
                    // check latest version cache
                    Integer cachedLatestVersion = vcSession.getCachedLatestVersion(handle.getPath());

                    if (cachedLatestVersion != null) {
                        if (isTraceEnabled) {
                            log.trace(String.format("Latest version cache hit: commit=%d handle={%s} version=%d", getLatestVersionCacheCommit(), handle, cachedLatestVersion));
                        }

                        // substitute handle for "specific version" handle
                        handle = new Handle(handle.getPath(), cachedLatestVersion);
                    }
                    else if (isTraceEnabled) {
                        log.trace(String.format("Latest version cache miss: commit=%d handle={%s}", getLatestVersionCacheCommit(), handle));
                    }
                }
            }
            else if (isTraceEnabled) {
                log.trace(String.format("Skipping latest version cache: not latest version handle: handle={%s}", handle));
            }

            // resolve any indirection keys to get at the real record
            String key = handle.toString();
            Element element = readCache.get(key);
            // A String value is an indirection entry written by cache(): a commit handle's key
            // pointing to the key of the path-and-version handle that holds the record.
            if (element != null && element.getValue() instanceof String)  {
                String directKey = (String) element.getValue();

                if (isTraceEnabled) {
                    log.trace(String.format("Persistent record cache indirection: from={%s} to={%s}", key, directKey));
                }

                // Only one hop is followed; the target is expected to be the record itself.
                element = readCache.get(directKey);
            }

            // extract cached record
            if (element != null) {
                result = (CachedPersistentRecord) element.getValue();
            }

            if (isTraceEnabled) {
                long commit = getLatestVersionCacheCommit();
                if (result != null) {
                    log.trace(String.format("Persistent record cache hit: commit=%d handle={%s}", commit, handle));
                }
                else {
                    log.trace(String.format("Persistent record cache miss: commit=%d handle={%s}", commit, handle));
                }
            }

        }
        else if (isTraceEnabled) {
            log.trace("Skipping persistent record cache: not enabled");
        }

        return result;
    }

    /**
     * Used only in trace messages; -1 stands for "no session".
     */
    private long getLatestVersionCacheCommit() {
        if (vcSession != null) {
            return vcSession.getLatestVersionCacheCommit();
        }

        return -1;
    }

    private void cache(CachedPersistentRecord cr, boolean latestVersion) {
        // Does nothing when the read cache is disabled.
        if (readCache != null) {
            String path = cr.getPath();
            int relativeVersion = cr.getRelativeVersion();
            long commit = cr.getCommit();

            // Only the Session stores latest versions; the read cache holds records by version and
            // commit.
            if (latestVersion && vcSession != null) {
                vcSession.cacheLatestVersion(path, relativeVersion);

                if (isTraceEnabled) {
                    log.trace(String.format("Cached latest version: commit=%d path={%s} version=%d", getLatestVersionCacheCommit(), path, relativeVersion));
                }
            }

            // store the record
            String key = new Handle(path, relativeVersion).toString();
            // putIfAbsent returns null only when the key was free. When the version is already
            // cached, the existing entry is kept and no commit key is added.
            if (readCache.putIfAbsent(new Element(key, cr)) == null) {
                // store indirection key
                String commitKey = new Handle(path, commit).toString();
                // Lets a commit handle for this path find the same record through
                // attemptRestoreFromCache without storing a second copy.
                readCache.putIfAbsent(new Element(commitKey, key));

                if (isTraceEnabled) {
                    log.trace(String.format("Cached persistent record cache: commit=%d key={%s} commitKey={%s}", getLatestVersionCacheCommit(), key, commitKey));
                }
            }
            else {
                log.trace(String.format("Persistent record already cached: commit=%d key={%s}", getLatestVersionCacheCommit(), key));
            }
        }
        else if (isTraceEnabled) {
            log.trace("Not updating persistent record cache: not enabled");
        }
    }

    private List<PersistentRecord> getLatestRecordsForConditions(boolean excludeDeleted,
        String path, RecordMetadataCondition... conditions) {

        org.hibernate.Session session = getSession();

        // Keep track of overlapping record metadata conditions.
        Set <PersistentRecord> records = new HashSet<PersistentRecord>();

        if (conditions == null || conditions.length == 0) {
            String queryString = "select r "
                + "from LatestVersionEntry as l "
                + " inner join l.record as r "
                + " left outer join r.commit "
                + "where l.path like :path";

            Map<String, String> paramMap = new LinkedHashMap<>();
            // A null path matches every path, as in the branch with conditions.
            paramMap.put("path", path == null ? "%" : path);

            if(excludeDeleted){
                queryString += " and r.deleted=:deleted";
                // Every parameter, the deleted flag included, is bound with setString.
                paramMap.put("deleted", "N");
            }

            Query query = session.createQuery(queryString);
            for (String key : paramMap.keySet()) {
                query.setString(key, paramMap.get(key));
            }
            applyMaxResultsSettingForSessionSizeLimit(query);
               
            List<PersistentRecord> list = query.list();
            checkSessionSizeLimit(list);
            records.addAll(list);
        }
        else {

            // Run a query for the first condition, then retainAll() with
            // the results of the next query, and so on to AND together the 
            // criteria.
            boolean first = true;

            for (RecordMetadataCondition condition : conditions) {


                String queryString = "select r "
                    + "from LatestVersionEntry as l "
                    + " inner join l.record as r "
                    + " left outer join r.commit "
                    + " inner join r.metadataList m "
                    + "where ";
 
                Map<String, String> paramMap = new LinkedHashMap<>();
                queryString += " m.key = :key ";
                // Each condition matches on the metadata key together with the name of the
                // generator that produced it.
                paramMap.put("key", condition.getKey());

                queryString += " and m.metadataGeneratorName = :metadataGeneratorName ";
                paramMap.put("metadataGeneratorName", condition.getGeneratorName());

                if(excludeDeleted){
                    queryString += " and r.deleted=:deleted ";
                    paramMap.put("deleted", "N");
                }

                // With no path the condition queries are not filtered by path at all.
                if (path != null) {
                    queryString += " and l.path like :path ";
                    paramMap.put("path", path);
                }

                // A comparison other than EQ, LIKE or ILIKE adds no value test, so the condition
                // then matches on key and generator alone.
                if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.EQ) {
                    queryString += " and m.value = :value";
                    paramMap.put("value", condition.getValue());
                }
                else if(condition.getComparison() == RecordMetadataCondition.MetadataComparison.LIKE) {
                    queryString += " and m.value like :value";
                    paramMap.put("value", condition.getValue());
                }
                else if(condition.getComparison() == RecordMetadataCondition.MetadataComparison.ILIKE) {
                    // ILIKE lowers both sides for a case-insensitive match.
                    queryString += " and lower(m.value) like lower(:value)";
                    paramMap.put("value", condition.getValue());
                }

                Query query = session.createQuery(queryString);
                for (String key : paramMap.keySet()) {
                    query.setString(key, paramMap.get(key));
                }
                applyMaxResultsSettingForSessionSizeLimit(query);

                // The first query seeds the set and each later one narrows it; conditions A = {r1,
                // r2, r3} and B = {r2, r3, r4} leave {r2, r3}. Once the set is empty, the
                // remaining queries still run.
                if (first) {
                    records.addAll(query.list());
                    first = false;
                }
                else {
                    records.retainAll(query.list());
                }

                // Checked after every step, so even a large intermediate set can fail the session.
                checkSessionSizeLimit(records);
            }
        }

        // The order comes from the HashSet, so callers get no defined ordering.
        return new ArrayList<>(records);
    }

    private PersistentRecord getLatestRecordForConditions(String path,
        boolean excludeDeleted, RecordMetadataCondition... conditions) {
 
        // Wraps the list form and insists on at most one match.
        List<PersistentRecord> records = 
            getLatestRecordsForConditions(excludeDeleted, path, conditions);

        if (records.isEmpty()) {
            return null;
        }

        if (records.size() > 1) {
            // The path and flag are passed as separate arguments to the exception for its message.
            throw new MultiplePersistentsFoundException(
                "Found multiple PersistentRecords:\npath: %s\nexcludeDeleted: %s",
                path, Boolean.toString(excludeDeleted));
        }

        return records.get(0);
    }

    private PersistentRecord getPersistentRecordForConditions(Integer version,
        Long commit, String path, RecordMetadataCondition... conditions) {
        PersistentRecord result = null;

        org.hibernate.Session session = getSession();

        // Keep track of overlapping record metadata conditions.
        Set <PersistentRecord> records = new HashSet<PersistentRecord>();

        if (conditions.length < 1) {
            Criteria criteria = session.createCriteria(PersistentRecord.class, "record");

            if (version != null) {
                criteria.add(Restrictions.eq("relativeVersion", version));
            }

            if (commit != null) {
                criteria.add(Restrictions.le("commit.id", commit));
            }

            if (path != null) {
                // The path is applied as a LIKE pattern.
                criteria.add(Restrictions.like("path", path));
            }

            criteria.addOrder(Order.desc("commit.id"));
            criteria.setMaxResults(1);  // In case multiple persistents at same commit
            records.addAll(criteria.list());
        }
        else {

            // Run a query for the first condition, then retainAll() with
            // the results of the next query, and so on to AND together the 
            // criteria.
            boolean first = true;

            for (RecordMetadataCondition condition : conditions) {
                Criteria criteria = session.createCriteria(PersistentRecord.class, "record");

                if (version != null) {
                    criteria.add(Restrictions.eq("relativeVersion", version));
                }

                if (commit != null) {
                    criteria.add(Restrictions.le("commit.id", commit));
                }

                if (path != null) {
                    criteria.add(Restrictions.like("path", path));
                }

                criteria.addOrder(Order.desc("commit.id"));
                criteria.setMaxResults(1);  // In case multiple persistents at same commit

                // The sub-criteria joins the record's metadata list, so the following restrictions
                // apply to metadata rows.
                Criteria metadataCriteria = criteria.createCriteria("record.metadataList");

                metadataCriteria.add(Restrictions.eq("key", condition.getKey()));
                metadataCriteria.add(Restrictions.eq("metadataGeneratorName", condition.getGeneratorName()));

                if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.EQ) {
                    metadataCriteria.add(Restrictions.eq("value", condition.getValue()));
                }
                else if(condition.getComparison() == RecordMetadataCondition.MetadataComparison.LIKE) {
                    metadataCriteria.add(Restrictions.like("value", condition.getValue()));
                }
                else if(condition.getComparison() == RecordMetadataCondition.MetadataComparison.ILIKE) {
                    metadataCriteria.add(Restrictions.ilike("value", condition.getValue()));
                }

                // Each condition's query keeps only its own newest match, so the intersection is
                // empty when the conditions' newest records differ. If A's newest match is at
                // commit 9 and B's at commit 7, the result is null.
                if (first) {
                    records.addAll(criteria.list());
                    first = false;
                }
                else {
                    records.retainAll(criteria.list());
                }

                checkSessionSizeLimit(records);
            }
        }

        // Throws rather than picking one record when more than one survives.
        if (records.size() > 1) {
            throw new MultiplePersistentsFoundException(
                "Found multiple persistents when expecting only one.");
        }
        else if (records.size() == 1) {
            result = new ArrayList<PersistentRecord>(records).get(0);
        }

        return result;
    }

    private <T extends Persistent> List<T> getPersistentResultsFromObjectList(
        Class<T> clazz, List<Object> rawObjects) {

        List<PersistentRecord> records = new ArrayList<PersistentRecord>();
        // The raw rows are projected PersistentRecord entities, so each is cast before the batch
        // restore.
        for (Object rawResult : rawObjects) {
            PersistentRecord record = (PersistentRecord) rawResult;
            records.add(record);
        }

        // The cast to T is unchecked and relies on the caller's class matching the stored objects.
        return new ArrayList<>((Collection<T>) restore(records).values());
    }

    private void applyMaxResultsSettingForSessionSizeLimit(Criteria criteria) {
        // A value of 0 or less means no limit, so the query is left uncapped.
        int max = getMaxResultsSettingForSessionSizeLimit();
        if (max > 0) {
            criteria.setMaxResults(max);
        }
    }

    private void applyMaxResultsSettingForSessionSizeLimit(Query query) {
        // Same cap as the Criteria form, for HQL queries.
        int max = getMaxResultsSettingForSessionSizeLimit();
        if (max > 0) {
            query.setMaxResults(max);
        }
    }

    /**
     * Checks to see whether a result collection has gotten too big. Fails the
     * session if so.
     */
    private void checkSessionSizeLimit(Collection<?> collection) {
        // The value is the remaining room plus one, so a full result counts as over the limit.
        // Example: a limit of 100 with 95 used gives 6; a query returning 6 fails the session,
        // while 5 is allowed.
        int max = getMaxResultsSettingForSessionSizeLimit();
        // Without a Session there is no limit to enforce.
        if (vcSession != null) {
            if (max > 0 && collection.size() >= max) {
                vcSession.failForSessionSizeExceeded();
            }
        }
    }

    /**
     * Returns the value that can be used as a "max results" value to limit a
     * query to the session size limit.
     */
    private int getMaxResultsSettingForSessionSizeLimit() {
        if (vcSession != null) {
            // A maximum of 0 or less on the Session means unlimited, and 0 is returned.
            int max = vcSession.getMaxSessionSize();
            if (max > 0) {
                int limit = max - vcSession.getSessionSize();
                // Already over the limit: the session is failed at once. If that call returns, the
                // result of limit plus one is at most 0, so the apply methods set no cap.
                if (limit < 0) {
                    vcSession.failForSessionSizeExceeded();
                }

                // we might exceed by one object to trigger failure
                return limit + 1;
            }
        }

        return 0;
    }

    /**
     * Parses the stored representation of a persistent object.
     */
    private Document parseRecordXml(InputStream in, String path, int version) {
        try {
            // The inner try closes the stream whether parsing succeeds or fails, and an
            // IOException from close is wrapped like a parse failure.
            try {
                DocumentBuilder builder = DocumentBuilderHelper.getDocumentBuilder();
                return builder.parse(in);
            }
            finally {
                in.close();
            }
        }
        catch (ParserConfigurationException e) {
            // Each checked exception is wrapped with the record's path and version, so callers
            // only see unchecked exceptions.
            throw buildParseException(e, path, version);
        }
        catch (IOException e) {
            throw buildParseException(e, path, version);
        }
        catch (SAXException e) {
            throw buildParseException(e, path, version);
        }
    }

    /**
     * Builds but does not throw the exception, so that callers can write "throw
     * buildParseException(...)" and the compiler knows the branch ends.
     */
    private RuntimeException buildParseException(Exception cause, String path, int version) {
        String msg = String.format("cannot parse XML: handle={%s.%d}", path, version);
        return new RuntimeException(msg, cause);
    }

    /**
     * Replaces illegal XML characters in the record data and encodes it as UTF-8.
     */
    private byte[] convertXmlToUtf8Bytes(String recordData) {
        try {
            // Illegal characters are replaced first so that the bytes the parser later reads form
            // valid XML.
            String data = XMLVCHelper.replaceIllegalXmlChars(recordData);
            return data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("JVM out of spec: UTF-8 encoding not available", e);
        }
    }

}
