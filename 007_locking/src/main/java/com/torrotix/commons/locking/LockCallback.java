package com.torrotix.commons.locking;

/**
 * The callback for a process waiting for a lock.
 */
public interface LockCallback {
    

    /**
     * Returns the lock acquirer.
     */
    public LockAcquirer getAcquirer();
    

    
    /**
     * Called when the lock has been acquired.
     */
    public void lockAcquired(Lock lock);
    

    
    /**
     * Called when the lock acquisition times out.
     */
    public void timeOut();
    

    
    /**
     * Called if the requested lock would cause a deadlock.
     */
    public void deadlock();
    

    
    /**
     * Called if the lock acquisition aborts.
     */
    public void abort();

    

    /**
     * Called if the lock acquirer is not acting upon the lock it is given;
     * its lock is being awarded to another
     */
    public void inactive();
}
