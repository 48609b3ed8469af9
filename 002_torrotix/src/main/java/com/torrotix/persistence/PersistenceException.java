package com.torrotix.persistence;

/**
 * Checked failure of a persistence operation; the cause is the underlying error.
 */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
