package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Callback for allowing a blocking lock acquisition
 *
 */
public class BlockingLockCallback
implements LockCallback {
    /**
     * One count: the first outcome releases every waiter. Later outcome calls still set their
     * flag, so more than one flag can be true; callers test acquired first.
     */
    private CountDownLatch ended = new CountDownLatch(1);

    private boolean acquired = false;
    private boolean timedOut = false;
    private boolean deadlocked = false;
    private boolean aborted = false;

    private boolean inactive = false;

    private Lock lock;

    private LockAcquirer acquirer;

    /**
     * Constructor
     */
    public BlockingLockCallback(LockAcquirer acquirer) {
        this.acquirer = acquirer;
    }

    /**
     * @return the acquirer
     */
    public LockAcquirer getAcquirer() {
        return acquirer;
    }

    /**
     * @return the ended
     */
    public boolean isEnded() {
        return ended.getCount() == 0;
    }

    /**
     * @return the acquired
     */
    public boolean isAcquired() {
        return acquired;
    }

    /**
     * @return the timedOut
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * @return the deadlocked
     */
    public boolean isDeadlocked() {
        return deadlocked;
    }

    /**
     * @return the aborted
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * @return the inactive
     */
    public boolean isInactive() {
        return inactive;
    }

    /**
     * @return the lock
     */
    public Lock getLock() {
        return lock;
    }

    /**
     * Callback for when the lock is acquired
     */
    public void lockAcquired(Lock aLock) {
        // The fields are written before countDown; the latch makes them visible to a thread
        // returning from await.
        this.acquired = true;
        this.lock = aLock;

        ended.countDown();
    }

    /**
     * Callback for lock acquisition timeout
     */
    public void timeOut() {
        this.timedOut = true;

        ended.countDown();
    }

    /**
     * Callback for a deadlock condition while trying to acquire the lock
     */
    public void deadlock() {
        this.deadlocked = true;

        ended.countDown();
    }

    /**
     * Callback for lock acquisition being aborted
     */
    public void abort() {
        this.aborted = true;

        ended.countDown();
    }

    /**
     * Callback for the requested resources being inactive
     */
    public void inactive() {
        this.inactive = true;

        ended.countDown();
    }

    /**
     * Convenience method to wait for lock acquisition (or failure)
     * @throws InterruptedException
     */
    public void waitForEvent()
    throws InterruptedException {
        ended.await();
    }

    /**
     * Convenience method to wait for lock acquisition (or failure) for up to maxTime milliseconds
     * @param maxTime in milliseconds
     * @throws InterruptedException
     */
    public void waitForEvent(long maxTime)
    throws InterruptedException {
        // Returns silently when maxTime elapses; check isEnded to tell the cases apart.
        ended.await(maxTime, TimeUnit.MILLISECONDS);
    }
}
