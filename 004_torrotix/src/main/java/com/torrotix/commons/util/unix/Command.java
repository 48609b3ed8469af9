/*
 * Runs one external process whose argument list a subclass builds, and turns its standard output
 * into a typed result according to an OutputMode. The subclass fills the list in buildCommand and
 * overrides the processOutput variant that matches its mode. execute starts the process in the C
 * locale and asks Processes for standard error as a Future. It then handles standard output, waits
 * for exit and turns a non-zero exit code into a ProcessException carrying the error text. If the
 * process never reaches a normal exit, it is destroyed.
 */
package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.processes.ProcessException;
import com.torrotix.commons.util.processes.Processes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Package-private base whose anonymous subclasses in Unix each wrap one command invocation; T is
 * the parsed result, or Void when output is thrown away.
 */
abstract class Command<T> {

    /**
     * STREAM passes the live stdout stream to processOutput(InputStream), STRING passes the whole
     * output read by Processes to processOutput(String), and DISCARD drains the output and leaves
     * the result null.
     */
    public enum OutputMode {
        STREAM,
        STRING,
        DISCARD
    }

    private static final Logger log =
            Logger.getLogger(Command.class);

    private final OutputMode outputMode;
    private final Processes processes;

    protected Command(final OutputMode outputMode) {
        this(outputMode, new Processes());
    }

    protected Command(final OutputMode outputMode,
            final Processes processes) {
        // Both arguments are checked here, so a bad command object fails when it is built rather
        // than later inside execute.
        if (outputMode == null) {
            throw new NullPointerException("outputMode");
        }

        if (processes == null) {
            throw new NullPointerException("processes");
        }

        this.outputMode = outputMode;
        this.processes = processes;
    }

    protected abstract void buildCommand(List<String> command)
            throws IOException;

    /**
     * The default throws, so a subclass whose mode has no matching override fails at execute time
     * with UnsupportedOperationException.
     */
    protected T processOutput(String output)
            throws IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    protected T processOutput(InputStream output)
            throws IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    final T execute() throws IOException {
        T result = null;

        final List<String> command = new ArrayList<String>();
        buildCommand(command);

        final ProcessBuilder builder = new ProcessBuilder(command);
        // Forces the C locale for the child, so tools print messages and listings in one fixed
        // format, such as the ls -l lines that Unix parses.
        builder.environment().put("LC_ALL", "C");

        if (log.isDebugEnabled()) {
            log.debug("Executing " + command);
        }

        final Process process = builder.start();
        boolean terminatedNormally = false;
        try {
            // The error stream is requested before stdout is handled, so its text is being
            // collected while the output is read.
            final Future<String> errorFuture = processes.getErrorStringFuture(process);
            try {
                switch (outputMode) {
                    case STREAM: {
                        result = processOutput(process.getInputStream());
                        break;
                    }
                    case STRING: {
                        result = processOutput(processes.getOutputString(process));
                        break;
                    }
                    case DISCARD: {
                        processes.discardOutput(process);
                        break;
                    }
                    default: {
                        throw new AssertionError();
                    }
                }

                // Waiting happens only after stdout has been consumed; terminatedNormally becomes
                // true only once the process has exited, and the finally block relies on that
                // flag.
                final int exitCode = process.waitFor();
                terminatedNormally = true;

                if (exitCode != 0) {
                    try {
                        // The exit code is paired with the trimmed stderr text; if reading stderr
                        // itself failed, the ExecutionException becomes the cause instead.
                        final String error = errorFuture.get().trim();
                        throw new ProcessException(exitCode, error);
                    }
                    catch (ExecutionException e) {
                        throw new ProcessException(exitCode, e);
                    }
                }
            }
            catch (InterruptedException e) {
                // Interruption from waitFor, the error future or processOutput is rethrown as
                // InterruptedIOException with the original as cause, so execute only has to
                // declare IOException.
                throw (InterruptedIOException)
                        new InterruptedIOException(e.getMessage()).initCause(e);
            }
        }
        finally {
            // Reached after any exception thrown before the process exited; destroy failures are
            // swallowed so they cannot hide the exception already propagating.
            if (!terminatedNormally) {
                try {
                    process.destroy();
                }
                catch (final Throwable e) {
                    // swallow
                }
            }
        }

        return result;
    }
}
