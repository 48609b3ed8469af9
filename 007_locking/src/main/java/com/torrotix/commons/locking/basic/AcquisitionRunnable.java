package com.torrotix.commons.locking.basic;

/**
 * Basic implementation of {@link Runnable} that processes acquisition requests in a lock manager.
 */
class AcquisitionRunnable 
implements Runnable {
	/*============================================================================================================================
    | Instance
    */
	/*************************************************************************************************************************
     * The manager.
     */
    private BasicLockManager manager;
    
    
    
    /*============================================================================================================================
    | Methods
    */
    /*************************************************************************************************************************
     * Constructs instance.
     */
    AcquisitionRunnable(BasicLockManager manager) {
        // The manager is fixed at construction; every run works on the same manager.
        this.manager = manager;
    }
    
    
    
    /**
     * @see java.lang.Runnable#run()
     */
	public void run() {
        // Each run makes exactly one call to processRequests and keeps no state of its own, so how
        // long it runs depends entirely on that method.
        manager.processRequests();
    }
}
