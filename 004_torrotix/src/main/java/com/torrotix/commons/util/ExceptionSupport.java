/*
 * Finds the innermost cause of a throwable and logs failures to a log4j Logger. It writes a
 * one-line message at error or fatal level, and writes the full stack trace only when debug is
 * enabled.
 */
package com.torrotix.commons.util;

import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

public class ExceptionSupport {

    public boolean isRootCauseInterruption(Throwable t) {
        t = getRootCause(t);
        return (t instanceof InterruptedException) 
            || (t instanceof InterruptedIOException);
    }
    
    public Throwable getRootCause(Throwable t) {
        if (t == null) {
            throw new NullPointerException();
        }
        
        Throwable cause = t;
        // Follows getCause until it returns null, keeping the last non-null link, so a throwable
        // with no cause is its own root.
        while (t != null) {
            cause = t;
            t = t.getCause();
        }
        
        return cause;
    }
    
    public void logError(Logger logger, String message, Throwable t) {
        logger.error(newLogMessage(message, t));
        logStacktrace(logger, message, t);
    }

    public void logFatal(Logger logger, String message, Throwable t) {
        logger.fatal(newLogMessage(message, t));
        logStacktrace(logger, message, t);
    }
    
    protected String newLogMessage(String message, Throwable t) {
        String tMessage = t.getMessage();
        
        // For example, message Load failed and a throwable whose message is timeout give Load
        // failed: timeout; if the throwable's message is null, the result is just Load failed.
        return message + (tMessage == null ? "" : ": " + tMessage);
    }
    
    protected void logStacktrace(Logger logger, String message, Throwable t) {
        if (logger.isDebugEnabled()) {
            logger.debug(message + " (stacktrace)", t);
        }
    }
}
