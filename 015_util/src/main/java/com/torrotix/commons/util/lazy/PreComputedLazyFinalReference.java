package com.torrotix.commons.util.lazy;

/**
 * A {@link LazyFinalReference} whose value is given at construction.
 */
public class PreComputedLazyFinalReference<T> implements LazyFinalReference<T> {

    private final T value;

    public PreComputedLazyFinalReference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
