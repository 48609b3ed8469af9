package com.torrotix.commons.util;

import java.io.InterruptedIOException;

/**
 * Helpers for throwables; {@link ExceptionSupport} is the older neighbour.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    public static void throwIt(Throwable t) {
        Exceptions.<RuntimeException>throwUnchecked(t);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwUnchecked(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * True when the throwable or any of its causes is an interruption.
     */
    public static boolean isCauseInterruption(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof InterruptedException
                || cause instanceof InterruptedIOException) {
                return true;
            }
        }
        return false;
    }
}
