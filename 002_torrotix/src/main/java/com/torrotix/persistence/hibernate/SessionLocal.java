package com.torrotix.persistence.hibernate;

/**
 * A value that lives as long as the TxManager's session of the current thread: each session starts
 * without it, and it is dropped when the session ends.
 */
public class SessionLocal<T> {
    private final TxManagerReference txman;

    public SessionLocal(TxManagerReference txman) {
        this.txman = txman;
    }

    /**
     * @return the value set in the current thread's session, or null if none is set or no
     *         session is open
     */
    @SuppressWarnings("unchecked")
    public T get() {
        TxManager.TxState ts = txman.getTxManager().getTxState();
        return ts.getSessionLocalMap() == null ? null : (T) ts.getSessionLocalMap().get(this);
    }

    /**
     * @throws IllegalStateException if the current thread has no open session
     */
    public void set(T value) {
        TxManager.TxState ts = txman.getTxManager().getTxState();
        if (!ts.isSessionLocalStorageActive()) {
            throw new IllegalStateException("No session is open");
        }
        ts.initSessionLocalMap().put(this, value);
    }
}
