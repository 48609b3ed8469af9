package com.torrotix.commons.locking;

/**
 * The owner of a lock: holders of the same acquirer are equal.
 */
public class LockHolder {

    /**
     * The store's id of this holder, null when the store keeps none.
     */
    private final Long id;

    private final LockAcquirer acquirer;

    public LockHolder(Long id, LockAcquirer acquirer) {
        this.id = id;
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
