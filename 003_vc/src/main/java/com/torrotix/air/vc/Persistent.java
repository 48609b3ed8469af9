package com.torrotix.air.vc;

/**
 * An object kept under a path in the versioned repository.
 */
public interface Persistent {

    /**
     * @return the repository state of this object: path, versions, dirty and deleted flags
     */
    PersistenceData getPersistenceData();
}
