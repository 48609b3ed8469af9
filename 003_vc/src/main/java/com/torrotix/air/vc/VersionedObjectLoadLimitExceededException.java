package com.torrotix.air.vc;

/**
 * Thrown when a session would load more persistents than its configured maximum.
 */
public class VersionedObjectLoadLimitExceededException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VersionedObjectLoadLimitExceededException(String message) {
        super(message);
    }
}
