package com.torrotix.transaction;

/**
 * Work run once after a transaction ends; before it runs it is told whether the transaction
 * committed.
 */
public abstract class TransientPostCommitHook implements Runnable {
    private boolean committed;

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    /**
     * @return true if the transaction committed, false if it rolled back
     */
    public boolean isCommitted() {
        return committed;
    }
}
