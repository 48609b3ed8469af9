package com.torrotix.commons.locking;

/**
 * A handle to a lock manager, through which requests are made without holding a lock on it.
 */
public interface LockManagerHandle {

    /**
     * Returns the manager.
     */
    public LockManager getLockManager();
}
