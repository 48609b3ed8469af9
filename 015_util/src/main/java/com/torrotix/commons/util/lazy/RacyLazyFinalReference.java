package com.torrotix.commons.util.lazy;

/**
 * A {@link LazyFinalReference} computed by {@link #initialValue()} on the first {@link #get()},
 * without a lock: concurrent first calls may each compute it, and one result is kept.
 */
public abstract class RacyLazyFinalReference<T> implements LazyFinalReference<T> {

    private volatile T value;

    public T get() {
        T result = value;
        if (result == null) {
            result = initialValue();
            value = result;
        }
        return result;
    }

    protected abstract T initialValue();
}
