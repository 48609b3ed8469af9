package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.Resource;

/**
 * Used internally to queue a lock release.
 */
class QueuedReleaseRequest {

    private Lock lock;
    
    private Resource resource;

    /**
     * Constructs a release request to release all resources on the lock.
     * 
     * @param lock The lock to release
     */
    QueuedReleaseRequest(Lock lock) {
        this.lock = lock;
    }
    
    /**
     * Constructs a release request to release a specific resource on the lock.
     * 
     * @param lock The lock to release
     * 
     * @param resource The resource to release
     */
    QueuedReleaseRequest(Lock lock, Resource resource) {
        this(lock);
        // A null resource means the whole lock is released; otherwise only this resource is.
        this.resource = resource;
    }

    Lock getLock() {
        return this.lock;
    }
    
    /**
     * @see #QueuedReleaseRequest(Lock, Resource)
     */
    Resource getResource() {
        return this.resource;
    }
}
