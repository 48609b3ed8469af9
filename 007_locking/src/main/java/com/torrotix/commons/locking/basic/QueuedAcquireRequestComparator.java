/*
 * Orders queued requests by their acquirer's acquire priority, highest first. The priority is read
 * through the callback each time two requests are compared. If that read throws, the request's
 * acquisition is cancelled in the lock manager and its callback aborted before the exception
 * reaches the sorter.
 */
package com.torrotix.commons.locking.basic;

import java.io.Serializable;
import java.util.Comparator;

class QueuedAcquireRequestComparator implements Comparator<QueuedAcquireRequest>,
        Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final BasicLockManager lockManager;

    public QueuedAcquireRequestComparator(BasicLockManager lockManager) {
        this.lockManager = lockManager;
    }

    protected BasicLockManager getLockManager() {
        return lockManager;
    }

    public int compare(QueuedAcquireRequest a, QueuedAcquireRequest b) {
        int aPriority = getPriority(a);
        int bPriority = getPriority(b);

        // the sort priority of an queued item is its acquirer's acquire priority.
        // the larger the value, the higher its priority.

        return bPriority - aPriority;
    }

    protected int getPriority(QueuedAcquireRequest qar) {
        try {
            return qar.getCallback().getAcquirer().getAcquirePriority();
        }
        catch (RuntimeException e) {
            // The cancel runs before abort, and the original exception is then rethrown to the
            // caller of compare.
            getLockManager().cancelLockAcquisition(qar.getCallback());
            qar.getCallback().abort();
            throw e;
        }
    }
}
