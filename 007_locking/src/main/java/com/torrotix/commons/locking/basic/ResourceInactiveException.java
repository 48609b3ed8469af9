/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.torrotix.commons.locking.basic;

class ResourceInactiveException extends Exception {
    
    private static final long serialVersionUID = 1L;

    ResourceInactiveException(String msg) {
        super(msg);
    }
}
