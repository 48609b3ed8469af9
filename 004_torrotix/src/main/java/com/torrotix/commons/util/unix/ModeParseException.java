package com.torrotix.commons.util.unix;

import java.io.IOException;

/**
 * A permission mode in text or octal form could not be read.
 */
public class ModeParseException extends IOException {

    private static final long serialVersionUID = 1L;

    public ModeParseException(String message) {
        super(message);
    }

    public ModeParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
