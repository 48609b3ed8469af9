/*
 * Adapts the lock manager's timeout sweep to Runnable, so each run call makes the manager process
 * acquisition request timeouts.
 */
package com.torrotix.commons.locking.basic;

class AcquisitionRequestTimeoutRunnable
implements Runnable {
    
    private BasicLockManager manager;
    
    public AcquisitionRequestTimeoutRunnable(BasicLockManager manager) {
        this.manager = manager;
    }

    public void run() {
        this.manager.processRequestTimeouts();
    }
}
