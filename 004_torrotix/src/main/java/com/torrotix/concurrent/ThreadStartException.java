package com.torrotix.concurrent;

/**
 * An unchecked exception used to indicate that a failure occurred before
 * (and as a result of it) a {@link Thread} {@link Thread#start() instance was
 * started}.
 */
public class ThreadStartException extends RuntimeException {
    /**
     * Unchecked, so it can pass through Thread.start and Runnable.run, which declare no checked
     * exceptions.
     */
    private static final long serialVersionUID = 1L;

    public ThreadStartException() {
        super();

        // nothing to initialize
    }

    public ThreadStartException(String message) {
        super(message);

        // nothing to initialize
    }

    public ThreadStartException(Throwable cause) {
        super(cause);

        // nothing to initialize
    }

    public ThreadStartException(String message, Throwable cause) {
        super(message, cause);

        // nothing to initialize
    }

}
