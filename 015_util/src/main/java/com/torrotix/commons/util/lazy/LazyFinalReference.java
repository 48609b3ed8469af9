package com.torrotix.commons.util.lazy;

/**
 * A reference whose value, once known, never changes.
 */
public interface LazyFinalReference<T> {

    /**
     * The value, computed on the first call where it is not known yet.
     */
    T get();
}
