package com.torrotix.commons.util.concurrent.deferred;

/**
 * An action that {@link Deferred#fail} runs with the cause the deferred is rejected with.
 */
public interface Rejected {
    void run(Throwable cause);
}
