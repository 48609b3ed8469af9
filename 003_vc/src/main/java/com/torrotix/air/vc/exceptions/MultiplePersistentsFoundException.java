package com.torrotix.air.vc.exceptions;

/**
 * Thrown when a query that expects at most one persistent finds several.
 */
public class MultiplePersistentsFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MultiplePersistentsFoundException(String message) {
        super(message);
    }

    public MultiplePersistentsFoundException(String format, Object... args) {
        super(String.format(format, args));
    }
}
