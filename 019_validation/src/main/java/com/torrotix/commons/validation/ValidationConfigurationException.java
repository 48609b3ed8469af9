/*
 * Checked error for rule setup. The wrapped throwable is kept in its own field, not as the
 * standard cause, and is read back through getWrappedThrowable.
 */
package com.torrotix.commons.validation;

public class ValidationConfigurationException extends Exception {
    protected Throwable wrappedThrowable = null;
    
    public ValidationConfigurationException() {
        super();
    }
    
    public ValidationConfigurationException(String msg) {
        super(msg);
    }
    
    public ValidationConfigurationException(Throwable t) {
        // t must be non-null, and its message becomes this exception's message.
        super(t.getMessage());
        this.wrappedThrowable = t;
    }
    
    public ValidationConfigurationException(String msg, Throwable t) {
        super(msg);
        this.wrappedThrowable = t;
    }
    
    public Throwable getWrappedThrowable() {
        return this.wrappedThrowable;
    }
}
