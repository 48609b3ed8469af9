package com.torrotix.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Support for components that may be started one time per life cycle.
 */
public class AtomicStartSupport {
    /**
     * Never reset to false here; a new life cycle needs a fresh flag through setAtomicStarted.
     */
    private AtomicBoolean atomicStarted;

    public AtomicStartSupport() {
        super();

        this.atomicStarted = new AtomicBoolean();
    }

    /**
     * If this service has not been started, an {@link IllegalStateException}
     * is thrown.
     */
    public void assertStarted() {
        if(!isStarted()) {
            throw new IllegalStateException("not started");
        }
    }

    /**
     * If this service has been started, an {@link IllegalStateException} is
     * thrown.
     */
    public void assertNotStarted() {
        if(isStarted()) {
            throw new IllegalStateException("already started");
        }
    }

    public void assertNotStartedAndSetStarted() {
        // Test and set happen as one atomic step, so of two concurrent callers only one passes.
        // Calling assertNotStarted and then setting the flag separately would let both through.
        if(!getAtomicStarted().compareAndSet(false, true)) {
            throw new IllegalStateException("already started");
        }
    }

    public boolean isStarted() {
        return getAtomicStarted().get();
    }

    protected AtomicBoolean getAtomicStarted() {
        return atomicStarted;
    }

    protected void setAtomicStarted(AtomicBoolean atomicStarted) {
        this.atomicStarted = atomicStarted;
    }

}
