/*
 * Exposes a BasicLockManager through the LockManagerHandle interface; getLockManager returns the
 * same manager the constructor stored, with no null check.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;

public class BasicLockManagerHandle 
implements LockManagerHandle {
    
    private BasicLockManager lockManager;
    
    public BasicLockManagerHandle(BasicLockManager lockManager) {
        this.lockManager = lockManager;
    }

    public LockManager getLockManager() {
        return this.lockManager;
    }
}
