package com.torrotix.commons.locking;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
     * Keeps copies of the lists, which the manager reuses for its next request. The copies drop a
     * resource that is released on its own, and may be read while they do.
     *
     * @param id the store's id of this lock; the in-memory store keeps none (null).
     */
    public Lock(Long id, LockHolder holder, List<Resource> resources, List<Resource> exclusiveResources,
            LockManagerHandle handle) {
        this.holder = holder;
        this.resources = new CopyOnWriteArrayList<Resource>(resources);
        this.exclusiveResources = new CopyOnWriteArrayList<Resource>(exclusiveResources);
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
     * Releases one resource of the lock. The in-memory store reads what the lock holds from its
     * resource list, so the resource leaves the list here.
     */
    public void release(Resource resource) {
        resources.remove(resource);
        exclusiveResources.remove(resource);
        handle.getLockManager().releaseResource(this, resource);
    }

    @Override
    public String toString() {
        return "lock on " + resources + ", exclusive " + exclusiveResources;
    }
}
