/*
 * Unchecked exception for this package's utility failures, so callers need no throws clause to use
 * the helpers.
 */
package com.torrotix.commons.web.util;

public class WebUtilException extends RuntimeException{
    private static final long serialVersionUID = 8005935519957969020L;

    public WebUtilException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public WebUtilException(String message) {
        super(message);
    }
    
    public WebUtilException(Throwable cause) {
        super(cause);
    }
}
