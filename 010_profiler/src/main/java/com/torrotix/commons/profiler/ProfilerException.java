package com.torrotix.commons.profiler;

/**
 * Thrown by Profiler and Activity on a misused activity. Unchecked, since Activity.toString()
 * calls getDuration() without a catch.
 */
public class ProfilerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProfilerException(String message) {
        super(message);
    }
}
