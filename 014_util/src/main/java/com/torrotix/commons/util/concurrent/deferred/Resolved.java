package com.torrotix.commons.util.concurrent.deferred;

/**
 * An action that {@link Deferred#then} runs with the value the deferred is resolved with.
 */
public interface Resolved<T> {
    void run(T value);
}
