/*
 * Unchecked wrapper for validation errors that may carry a nested throwable, kept in its own field
 * rather than as the standard cause.
 */
package com.torrotix.commons.validation;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ValidationRuntimeException extends RuntimeException {
    private Throwable nested = null;

    public ValidationRuntimeException() {
        super();
    }

    public ValidationRuntimeException(String msg) {
        super(msg);
    }

    /**
     * No message is passed on, so getMessage returns null for this form.
     */
    public ValidationRuntimeException(Throwable nested) {
        super();
        this.nested = nested;
    }

    public ValidationRuntimeException(String msg, Throwable nested) {
        super(msg);
        this.nested = nested;
    }

    public Throwable getNestedException() {
        return this.nested;
    }

    /**
     * When a nested throwable is present, each printStackTrace overload prints only its trace, so
     * this exception's own message and call site do not appear.
     */
    @Override
    public void printStackTrace() {
        if (nested != null) {
            nested.printStackTrace();
        }
        else {
            super.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(PrintStream ps) {
        if (nested != null) {
            nested.printStackTrace(ps);
        }
        else {
            super.printStackTrace(ps);
        }
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        if (nested != null) {
            nested.printStackTrace(pw);
        }
        else {
            super.printStackTrace(pw);
        }
    }
}
