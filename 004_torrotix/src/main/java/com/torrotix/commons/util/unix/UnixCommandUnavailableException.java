package com.torrotix.commons.util.unix;

import java.io.IOException;

/**
 * A Unix command that {@link Unix} needs is not on this machine.
 */
public class UnixCommandUnavailableException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnixCommandUnavailableException(String message) {
        super(message);
    }
}
