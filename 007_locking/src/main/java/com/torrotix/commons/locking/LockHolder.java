package com.torrotix.commons.locking;

/**
 * The owner of a lock: holders of the same acquirer are equal.
 */
public class LockHolder {

    private final LockAcquirer acquirer;

    /**
     * @param id the store's id of this holder; the in-memory store keeps none (null).
     */
    public LockHolder(Long id, LockAcquirer acquirer) {
        this.acquirer = acquirer;
    }

    public LockAcquirer getAcquirer() {
        return acquirer;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LockHolder && acquirer.equals(((LockHolder) o).acquirer);
    }

    @Override
    public int hashCode() {
        return acquirer.hashCode();
    }
}
