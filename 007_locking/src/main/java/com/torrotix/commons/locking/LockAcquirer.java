package com.torrotix.commons.locking;

/**
 * The party that asks for locks; the caller's own object.
 */
public interface LockAcquirer {

    /**
     * Returns the priority of this acquirer's requests; the larger the value, the sooner its
     * requests are served.
     */
    public int getAcquirePriority();
}
