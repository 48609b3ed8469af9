package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps locks in memory only; all lookups scan the list. Every query returns a new list, so
 * callers can iterate it while locks change.
 */
public class RuntimeLockPersistenceManager
implements LockPersistenceManager {
    
    List<Lock> lockList = new ArrayList<Lock>();

    public void init(LockManagerHandle managerHandle) {
    }

    /**
     * Synchronized to protect the list from concurrent modification.
     */
    public synchronized List<Lock> getAllLocks() {
        return new ArrayList<Lock>(this.lockList);
    }
    
    /**
     * Synchronized to protect the list from concurrent modification.
     */
    public synchronized List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        
        for (Lock lock : this.lockList) {
            // Matching uses equals on the holder, so equal but distinct holders share results.
            if (lock.getHolder().equals(holder)) {
                holderLockList.add(lock);
            }
        }
        
        return holderLockList;
    }
    
    /**
     * Synchronized to protect the list from concurrent modification.
     */
    public synchronized List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        List<Lock> acquirerLockList = new ArrayList<Lock>();
        
        for (Lock lock : this.lockList) {
            if (lock.getHolder().getAcquirer().equals(acquirer)) {
                acquirerLockList.add(lock);
            }
        }
        
        return acquirerLockList;
    }
    
    /**
     * Synchronized to protect the list from concurrent modification.
     */
    public synchronized List<Lock> getAllLocksForResource(Resource resource) {
        List<Lock> resourceLockList = new ArrayList<Lock>();
        
        for (Lock lock : this.lockList) {
            if (lock.getResources().contains(resource)) {
                resourceLockList.add(lock);
            }
        }
        
        return resourceLockList;
    }
    
    /**
     * Synchronized to protect the list from concurrent modification.
     */
    public synchronized List<Lock> getAllLocksForResourceType(ResourceType type) {
        List<Lock> typeLockList = new ArrayList<Lock>();
        
        for (Lock lock : this.lockList) {
            for (Resource resource : lock.getResources()) {
                if (resource.getType().equals(type)) {
                    typeLockList.add(lock);
                    // Stops at the first match so a lock holding several resources of this type is
                    // added only once.
                    break;
                }
            }
        }
        
        return typeLockList;
    }
    
    /**
     * Synchronized to protect the list from concurrent modification.
     */
    public synchronized List<LockHolder> getAllLockHolders() {
        // The set removes holders that hold several locks; the list order is unspecified.
        Set<LockHolder> holderSet = new HashSet<LockHolder>();
        
        for (Lock lock : this.lockList) {
            holderSet.add(lock.getHolder());
        }

        // we need the result to be a list
        List<LockHolder> holderList = new ArrayList<LockHolder>();
        holderList.addAll(holderSet);
        
        return holderList;
    }
    
    /**
     * Stores the lock.
     * 
     * <p>Synchronized to protect the list from concurrent modification.</p>
     */
    public synchronized void lockAcquired(Lock lock) {
        this.lockList.add(lock);
    }
    
    /**
     * Removes the lock.
     * 
     * <p>Synchronized to protect the list from concurrent modification.</p>
     */
    public synchronized void lockReleased(Lock lock) {
        // Removes only the first element equal to the lock.
        this.lockList.remove(lock);
    }

    /**
     * Per-resource state is not stored separately; it is derived from each lock's resource list.
     */
    public void resourceAcquired(Lock lock, Resource resource) {
    }

    public void resourceReleased(Lock lock, Resource resource) {
    }
    
    public synchronized int getNumberOfLocksOnResource(Resource resource) {
        int numberOfLocks = 0;
        
        for (Lock lock : lockList) {
            if (!lock.getResources().contains(resource)) {
                continue;
            }
            
            // An exclusive lock makes the count Integer.MAX_VALUE, so every shared check against
            // getMaxLockHolders fails.
            if (lock.isExclusive(resource)) {
                numberOfLocks = Integer.MAX_VALUE;
                break;
            }
            
            numberOfLocks++;
        }
        
        return numberOfLocks;
    }
    
    /**
     * Synchronized to protect against concurrent acquisitions.
     */
    public synchronized boolean isAvailable(Resource resource, boolean exclusive) {
        // get the number of locks on this resource
        int locks = getNumberOfLocksOnResource(resource);
        boolean available;
        
        if (exclusive && locks == 0) {
            available = true;
        }
        else {
            // an exclusive lock counts as Integer.MAX_VALUE, so we can
            // just do a less than
            if (!exclusive && locks < resource.getMaxLockHolders()) {
                available = true;
            }
            else {
                available = false;
            }
        }
        
        return available;
    }
    
    /**
     * Synchronized to protect it from lock updates during iteration.
     */
    public synchronized boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        boolean acquired = false;
        
        for (Lock lock : this.lockList) {
            if (lock.getHolder().getAcquirer().equals(acquirer)
                    && lock.getResources().contains(resource)) {
                acquired = true;
                break;
            }
        }
        
        return acquired;
    }
}
