package com.torrotix.commons.util;

/**
 * Argument checks.
 */
public final class Check {

    private Check() {
    }

    /**
     * Returns the value when it is not null.
     *
     * @throws NullPointerException naming the argument when the value is null.
     */
    public static <T> T nonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }
}
