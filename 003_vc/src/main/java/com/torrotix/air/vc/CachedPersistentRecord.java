package com.torrotix.air.vc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * CachedPersistentRecord represents the data that is needed to cache a persistent record.
 */
class CachedPersistentRecord implements Serializable {
    
    /**
     * Generated Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * the path of the persistent
     */
    private final String path;

    /**
     * The version of the persistent
     */
    private final int relativeVersion;

    /**
     * The data of the persistent (returned as an InputStream)
     */
    private final byte[] data;

    /**
     * The commit id of the persistent
     */
    private final long commit;

    /**
     * is this a delete commit
     */
    private final boolean deleted;
    
    /**
     * Cached Persistent Record constructor.
     * @param path The path (unique identifier) of the persistent being cached
     * @param relativeVersion The version of the persistent being cached
     * @param data The data of the persistent being cached
     * @param commitId The commit id associated with the persistent being cached
     * @param deleted (delete flag) true if the persistent is deleted, false otherwise.
     */
    CachedPersistentRecord(String path, int relativeVersion, byte[] data, long commitId, 
            boolean deleted) {
        // The array is kept by reference, not copied, so changes made to it later by the caller
        // show up in every stream returned by getData.
        this.path = path;
        this.relativeVersion = relativeVersion;
        this.data = data;
        this.commit = commitId;
        this.deleted = deleted;
    }

    /**
     * Gets the path.
     * @return the path.
     */
    String getPath() {
        return path;
    }

    /**
     * Gets the version.
     * @return the version.
     */
    int getRelativeVersion() {
        return relativeVersion;
    }

    /**
     * Gets a snapshot of the data.
     * @return the data.
     */
    InputStream getData() {
        // Each call returns a new stream positioned at the start of the same array, so several
        // readers can each read the full data independently.
        return new ByteArrayInputStream(data);
    }

    /**
     * Gets the commit.
     * @return the commit.
     */
    long getCommit() {
        return commit;
    }

    /**
     * @return true if this is a delete commit, false otherwise
     */
    boolean isDeleted() {
        return deleted;
    }
}
