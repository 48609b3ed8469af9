package com.torrotix.commons.locking;

import java.util.List;

/**
 * A locking scheme manager to synchronize / sequence access to resources.
 */
public abstract class LockManager {


    /**
     * Attempts to acquire the lock... blocks until the lock is acquired.
     * 
     * @throws InterruptedException If the manager is shutting down.
     */
    public abstract Lock acquireLock(LockAcquirer acquirer, ResourceRequest request)
    throws InterruptedException;
    
    
    
    /**
     * Attempts to acquire the lock without blocking. The callback will be called to notify the
     * lock handler of events.
     */
    public abstract void acquireLock(LockCallback callback, ResourceRequest request);
    
    
    
    /**
     * Attempts to acquire the lock.... unlike {@link #acquireLock(LockCallback, ResourceRequest)} this method blocks
     * until the lock is acquired.
     * 
     * @param timeoutInMillis If the lock cannot acquired within the time specified by this parameter it will timeout,
     * returning null.
     * 
     * @throws InterruptedException If the manager is shutting down.
     */
    public abstract Lock tryAcquireLock(LockAcquirer acquirer, ResourceRequest request, Long timeoutInMillis)
    throws InterruptedException;
    
    
    
    /**
     * Attempts to acquire the lock. Calls the callback with the result.
     * This method differs from {@link #acquireLock(LockCallback, ResourceRequest)} in that it accepts
     * a timeout value.
     * @param timeoutInMillis The timeout in milliseconds.
     */
    public abstract void tryAcquireLock(LockCallback callback, ResourceRequest request, Long timeoutInMillis);
    
    
    
    /**
     * Cancels all requests for which the acquirer is waiting.
     * 
     * @param acquirer The acquirer.
     */
    public abstract void abortAcquirerWaitingForLocks(LockAcquirer acquirer);

    
    
    /**
     * Releases the lock.
     */
    protected abstract void releaseLock(Lock lock);
    
    
    
    /**
     * Releases the lock to the specified resource.
     */
    protected abstract void releaseResource(Lock lock, Resource resource);
    


    /**
     * Notifies the queue that new resources are available.
     */
    public abstract void notifyNewResourcesAvailable();
    
    
    
    /**
     * Returns all locks.
     */
    public abstract List<Lock> getAllLocks();
    
    
    
    /**
     * Returns the locks belonging to the given holder; getAllLockHolders lists the holders that
     * own locks.
     */
    public abstract List<Lock> getAllLocksForLockHolder(LockHolder lockHolder);
    
    
    
    /**
     * Returns the locks belonging to the given acquirer, the same key used by isResourceAcquired
     * and abortAcquirerWaitingForLocks.
     */
    public abstract List<Lock> getAllLocksForLockAcquirer(LockAcquirer lockAcquirer);
    
    
    /**
     * Returns all locks with a lock on the specified resource.
     * 
     * @param resource The resource.
     */
    public abstract List<Lock> getAllLocksForResource(Resource resource);



    /**
     * Returns list of all lock where resource type of lock matches given resource type.
     */
    public abstract List<Lock> getAllLocksForResourceType(ResourceType resourceType);
    
    
    
    /**
     * Returns all lock holders that currently owned locks.
     */
    public abstract List<LockHolder> getAllLockHolders();
    
    
    
    /**
     * Returns the number of locks owned by the specified resource. This value
     * is greater than 1 if multiple locks are allowed per resource.
     */
    public abstract int getNumberOfLocksOnResource(Resource resource);
    
    
    
    /**
     * Returns false if the given resource is locked.
     * 
     * @param resource The resource to check.
     * @param exclusive The flag that indicates if the lock is being requested exclusively.
     */
    public abstract boolean isAvailable(Resource resource, boolean exclusive);
    
    
    
    /**
     * Returns true if the acquirer has the lock to the specified resource.
     */
    public abstract boolean isResourceAcquired(LockAcquirer acquirer, Resource resource);


    /**
     * Get the handle to this manager that can be used externally to make requests without holding a lock on this object
     * @return the handle to the lockManager
     */
    public abstract LockManagerHandle getHandle();
}
