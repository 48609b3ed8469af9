/*
 * Signals a finished process's failure as an IOException that keeps the exit code and folds it,
 * with the error text or the cause, into the message.
 */
package com.torrotix.commons.util.processes;

import java.io.IOException;

/**
 * A process ended with a non-zero exit code.
 */
public class ProcessException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a field so callers can branch on the code without parsing the message.
     */
    private final int exitCode;

    public ProcessException(int exitCode, String errorText) {
        super("Process exited with code " + exitCode + ": " + errorText);
        this.exitCode = exitCode;
    }

    public ProcessException(int exitCode, Throwable cause) {
        super("Process exited with code " + exitCode, cause);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
