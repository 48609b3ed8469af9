package com.torrotix.air.vc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * LatestVersionCache caches the latest version of each persistent for a given commit. 
 */
class LatestVersionCache {
    private static final Logger log = Logger.getLogger(LatestVersionCache.class);
    
    /**
     * Holds the versions for a single commit only; a different commit needs its own cache.
     */
    final long commit;
    final private Map<String, Integer> map;
    
    /**
     * Constructor for LatestVersionCaches. Creates a latest version cache of persistents
     * for the given commit.
     * @param commit - the commit number for which to cache the latest persistent versions.
     */
    LatestVersionCache(long commit) {
        this.commit = commit;
        // A concurrent map lets several threads put and get without extra locking, but it rejects
        // null keys and values, so put with a null path or version throws NullPointerException.
        this.map = new ConcurrentHashMap<String, Integer>();
    }

    /**
     * Adds the persistent to the cache
     * @param path - the path of the persistent being added to the cache.
     * @param version - the version of the persistent.
     */
    void put(String path, Integer version) {
        map.put(path, version);
    }
    
    /**
     * Gets the version of the persistent for the LatestVersionCache.
     * @param path - the path of the persistent to retrieve the version of.
     * @return (Integer) the version of the persistent for the current commit.
     */
    Integer get(String path) {
        // Null means the path is not cached here, not that the persistent has no versions.
        Integer version = map.get(path);
        
        // The message is only formatted when trace logging is on, so lookups do not pay for
        // String.format otherwise.
        if (log.isTraceEnabled()) {
            if (version != null) {
                log.trace(String.format(
                        "Latest version cache hit: commit=%d path={%s} version=%d", 
                        commit, path, version));
            }
            else {
                log.trace(String.format(
                        "Latest version cache miss: commit=%d path={%s}", commit, path));
            }
        }
        
        return version;
    }
}
