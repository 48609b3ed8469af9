package com.torrotix.air.vc;

import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;

/**
 * Handle represents a unique handle to a persistent in the repository, identified by
 * its path and either a version or a commit.
 */
public class Handle 
    implements Serializable {
    private static final long serialVersionUID = -6800337243625427612L;
    private final String path;
    private final Integer version;
    private final Long commit;

    /**
     * Handle Constructor
     * Parses a handle string of the form "path.version" or "path#commit". A commit of 0
     * refers to the latest version.
     */
    public Handle(String handleString) {
        // Any "&" is turned into "/" before parsing, so "&" can never stay in a parsed path.
        handleString = handleString.replace("&", "/");
        int lastPeriod = handleString.lastIndexOf(".");
        int lastHash   = handleString.lastIndexOf("#");
        
        // Whichever separator comes last decides the form: "a/b.c#7" gives path "a/b.c" and commit
        // 7, while "a/b#7.2" gives path "a/b#7" and version 2.
        if (lastPeriod > -1 && lastPeriod > lastHash) {
            // version starts after the period
            this.path = handleString.substring(0, lastPeriod);

            String versionString = handleString.substring(lastPeriod + 1);
            // A suffix that is not a number throws NumberFormatException from here or from
            // Long.valueOf below.
            this.version = Integer.valueOf(versionString);
            this.commit = null;
        }
        else if (lastHash > -1 && lastHash > lastPeriod) {
            // commit starts after the hash
            this.path = handleString.substring(0, lastHash);
            
            String commitString = handleString.substring(lastHash + 1);
            
            Long incomingCommit = Long.valueOf(commitString);
            
            // Commit 0 turns into version -1, the marker tested by isForLatestVersion, so a parsed
            // handle always has exactly one of version and commit set.
            if (incomingCommit == 0L) {
                this.version = -1;
                this.commit = null;
            }
            else {
                this.commit = incomingCommit;
                this.version = null;
            }
        }
        else {
            // A string with neither a "." nor a "#" is rejected.
            throw new IllegalArgumentException("Unexpected handle format: " + handleString);
        }
    }
    
    /**
     * Handle Constructor
     * @param persistent the persistent for which to construct a handle.
     */
    public Handle(Persistent persistent) {
        PersistenceData persistenceData = persistent.getPersistenceData();
        this.path = persistenceData.getPath();
        // The handle is pinned to the persistent's relative version, never to a commit.
        this.version = Integer.valueOf(persistenceData.getRelativeVersion());
        this.commit = null;
    }
    
    /**
     * Handle Constructor
     * @param path The path (identifier) of the persistent
     * @param version The version of the persistent, must not be null
     */
    public Handle(String path, Integer version) {
        this(path + "." + version);
        
        if (version == null) {
            throw new IllegalArgumentException("Version cannot be null.");
        }
    }
    
    /**
     * Handle Constructor
     * @param path The path (identifier) of the persistent
     * @param commit The commit id for which to collect a version the persistent for. 
     */
    public Handle(String path, Long commit) {
        this(path + "#" + commit);
        
        if (commit == null) {
            throw new IllegalArgumentException("Commit cannot be null.");
        }
    }
    
    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }
    /**
     * @return the commit
     */
    public Long getCommit() {
        return commit;
    }

    @Override
    public String toString() {
        String result = this.path;
        
        // Version is checked first; a handle built from "p#0" prints as "p.-1", and that string
        // parses back to the same handle.
        if (this.version != null) {
            result += "." + this.version;
        }
        else if (this.commit != null) {
            result += "#" + this.commit;
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        
        if (other != null && other instanceof Handle) {
            Handle otherHandle = (Handle) other;
            Integer otherVer = otherHandle.getVersion();
            Long otherCommit = otherHandle.getCommit();
            result = path.equals(otherHandle.getPath());
            result = result && ObjectUtil.isEqual(this.version, otherVer);
            result = result && ObjectUtil.isEqual(this.commit, otherCommit);
        }
        return result;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        
        Integer version = getVersion();
        Long commit = getCommit();
        
        hash = hash * 31 + (version != null ? version.hashCode() : 0);
        hash = hash * 31 + (commit != null ? commit.hashCode() : 0);
        hash = hash * 31 + getPath().hashCode();
        hash = hash * 31 + getClass().hashCode();

        return hash;
    }
    /**
     * @return true if this handle is asking for the latest version.
     */
    boolean isForLatestVersion() {
        // True only for the -1 version that the constructor stores for commit 0.
        return (version != null) && (version.intValue() == -1);
    }
}
