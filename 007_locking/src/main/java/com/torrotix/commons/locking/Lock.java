package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A granted lock on some resources, some of them exclusively. Its holder releases it with
 * {@link #release()}, through the manager of the handle it was given.
 */
public class Lock {

    private final LockHolder holder;

    private final List<Resource> resources;

    private final List<Resource> exclusiveResources;

    private final LockManagerHandle handle;

    /**
     * Keeps copies of the lists, which the manager reuses for its next request.
     *
     * @param id the store's id of this lock; the in-memory store keeps none (null).
     */
    public Lock(Long id, LockHolder holder, List<Resource> resources, List<Resource> exclusiveResources,
            LockManagerHandle handle) {
        this.holder = holder;
        this.resources = new ArrayList<Resource>(resources);
        this.exclusiveResources = new ArrayList<Resource>(exclusiveResources);
        this.handle = handle;
    }

    public LockHolder getHolder() {
        return holder;
    }

    public List<Resource> getResources() {
        return Collections.unmodifiableList(resources);
    }

    /**
     * Returns true if this lock holds the resource exclusively.
     */
    public boolean isExclusive(Resource resource) {
        return exclusiveResources.contains(resource);
    }

    /**
     * Releases the whole lock.
     */
    public void release() {
        handle.getLockManager().releaseLock(this);
    }

    /**
     * Releases one resource of the lock.
     */
    public void release(Resource resource) {
        handle.getLockManager().releaseResource(this, resource);
    }

    @Override
    public String toString() {
        return "lock on " + resources + ", exclusive " + exclusiveResources;
    }
}
