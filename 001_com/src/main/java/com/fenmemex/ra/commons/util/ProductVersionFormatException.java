package com.fenmemex.ra.commons.util;

/**
 * Indicates that product version has wrong format.
 * 
 */
public class ProductVersionFormatException extends Exception {
    /**
     * Fixed serial id; serialized instances stay readable while it is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public ProductVersionFormatException() {
    }

    /**
     * Constructor.
     * @param msg - message.
     * @param e - cause.
     */
    public ProductVersionFormatException(final String msg, final Throwable e) {
        super(msg, e);
    }

    /**
     * Constructor.
     * @param msg - message.
     */
    public ProductVersionFormatException(final String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param cause Throwable cause
     */
    public ProductVersionFormatException(final Throwable cause) {
        // With only a cause, Throwable takes the cause's toString as this exception's message.
        super(cause);
    }
}
