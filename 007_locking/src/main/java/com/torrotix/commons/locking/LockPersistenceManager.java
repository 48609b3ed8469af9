package com.torrotix.commons.locking;

import java.util.List;

/**
 * The store of the locks a lock manager has granted, and the answers about them.
 */
public interface LockPersistenceManager {

    /**
     * Called once by the manager with its handle.
     */
    public void init(LockManagerHandle managerHandle);

    public List<Lock> getAllLocks();

    public List<Lock> getAllLocksForLockHolder(LockHolder holder);

    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer);

    public List<Lock> getAllLocksForResource(Resource resource);

    public List<Lock> getAllLocksForResourceType(ResourceType type);

    public List<LockHolder> getAllLockHolders();

    /**
     * Records a granted lock.
     */
    public void lockAcquired(Lock lock);

    /**
     * Forgets a released lock.
     */
    public void lockReleased(Lock lock);

    public void resourceAcquired(Lock lock, Resource resource);

    public void resourceReleased(Lock lock, Resource resource);

    /**
     * Returns the number of locks on the resource, Integer.MAX_VALUE if one is exclusive.
     */
    public int getNumberOfLocksOnResource(Resource resource);

    /**
     * Returns true if the resource can be locked, exclusively or shared.
     */
    public boolean isAvailable(Resource resource, boolean exclusive);

    /**
     * Returns true if a lock of the acquirer holds the resource.
     */
    public boolean isResourceAcquired(LockAcquirer acquirer, Resource resource);
}
