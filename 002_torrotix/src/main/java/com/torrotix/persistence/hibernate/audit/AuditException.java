package com.torrotix.persistence.hibernate.audit;

/**
 * An audit event could not be worked out or processed.
 */
public class AuditException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuditException(String message, Throwable cause) {
        super(message, cause);
    }
}
