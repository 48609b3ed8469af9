package com.torrotix.commons.locking;

/**
 * Thrown when a blocking lock request ends without a lock.
 */
public class LockAcquisitionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LockAcquisitionException(String message) {
        super(message);
    }
}
