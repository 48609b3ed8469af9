/*
 * Three-value flag behind BasicLockManager's new-resource handshake: a notice sets it available, a
 * pass that sees that sets it resetting and stops, and the next pass sets it back to default.
 */
package com.torrotix.commons.locking.basic;

/**
 * Internal class
 *
 */
class NewResourceAvailableState {
    static final int DEFAULT = 0;
    static final int AVAILABLE = 1;
    static final int RESETTING = 2;

    int state = DEFAULT;

    /**
     * Constructor
     */
    public NewResourceAvailableState() {
        super();
    }

    boolean isAvailable() {
        return state == AVAILABLE;
    }

    boolean isResetting() {
        return state == RESETTING;
    }

    void available() {
        state = AVAILABLE;
    }

    void reset() {
        state = RESETTING;
    }

    void complete() {
        state = DEFAULT;
    }
}
