package com.torrotix.commons.util.processes;

import com.infradna.tool.bridge_method_injector.WithBridgeMethods;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.NonPoolingExecutorService;
import com.torrotix.commons.util.concurrent.WaitFuture;
import com.torrotix.commons.util.lazy.LazyFinalReference;
import com.torrotix.commons.util.lazy.PreComputedLazyFinalReference;
import com.torrotix.commons.util.lazy.RacyLazyFinalReference;
import com.torrotix.concurrent.NamedCallable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Helper class for interacting with running processes.
 */
public final class Processes {

    private static final Logger log =
        Logger.getLogger(Processes.class);

    /**
     * Used as the callable name, which redirect appends to the pool thread's name while the copy
     * runs.
     */
    private static final String REDIRECT_ERROR = "redirect-error";
    private static final String REDIRECT_OUTPUT = "redirect-output";

    /**
     * The system property is read once, when SharedPoolInitializer is first initialized. Setting
     * it after the default pool has been resolved has no effect.
     */
    static final String DISABLE_SHARED_POOL_KEY =
        Processes.class.getName() + ".disableSharedPool";

    /**
     * We don't need this to be initialized unless/until we use.
     */
    private static final class SharedPoolInitializer {
        /**
         * The holder class is initialized only when sharedPool is first read. That happens on the
         * first submit through a default-constructed instance, and every such instance then shares
         * this one pool.
         */
        static ExecutorService sharedPool;

        static {
            // Daemon threads, so the pool does not keep the JVM alive.
            NamedThreadFactory factory = new NamedThreadFactory(
                "Processes.sharedPool", NamedThreadFactory.ThreadMode.DAEMON);
            // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any
            // other value, or no property at all, selects the cached pool.
            final boolean disable = Boolean.getBoolean(DISABLE_SHARED_POOL_KEY);
            if (disable) {
                if (log.isDebugEnabled()) {
                    log.debug("Creating non-pooling shared thread \"pool\"");
                }
                sharedPool = new NonPoolingExecutorService(factory);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Creating shared thread pool");
                }
                // A cached pool starts a new thread whenever no idle one is free and has no upper
                // bound, so each concurrent stream job gets its own thread.
                sharedPool = Executors.newCachedThreadPool(factory);
            }
        }
    }

    /**
     * Resolved on the first submit, not at construction.
     */
    private final LazyFinalReference<ExecutorService> pool;

    /**
     * Default Constructor.
     */
    public Processes() {
        // Every call to initialValue returns the same static field, so the pool is the same even
        // if the reference computes it more than once.
        this(new RacyLazyFinalReference<ExecutorService>() {
            @Override
            protected ExecutorService initialValue() {
                return SharedPoolInitializer.sharedPool;
            }
        });
    }

    /**
     * Constructor.
     *
     * @param   pool    the executor pool service
     */
    public Processes(final ExecutorService pool) {
        // A null pool is rejected here, at construction, instead of at the first submit.
        this(new PreComputedLazyFinalReference<ExecutorService>(
            Check.nonNull(pool, "pool")));
    }

    /**
     * Constructor.
     *
     * @param   pool    lazy reference to pool to use
     */
    public Processes(final LazyFinalReference<ExecutorService> pool) {
        Check.nonNull(pool, "pool");
        this.pool = pool;
    }

    /**
     * This method will execute the process and discard any output generated
     * by it.  The method blocks until the stream is closed and the process
     * has finished.  The error stream will be ignored, but available for
     * logging if the process fails.
     *
     * @param       builder     the process builder.
     *
     * @throws      IOException
     *                          if the command cannot be executed or
     *                          if the exit code is non-zero.
     */
    public void executeAndDiscardOutput(final ProcessBuilder builder)
    throws IOException {
        // Used only for logging. An empty command list throws IndexOutOfBoundsException here,
        // before any process is started.
        final String command = builder.command().get(0);
        if (log.isDebugEnabled()) {
            log.debug("Executing command " + command);
        }
        final Process process = builder.start();
        boolean ok = false;
        // The output drain is submitted to the pool before this thread blocks reading the error
        // stream, so both pipes are emptied at the same time.
        try {
            // copy disregarding output, waiting until flush/close
            final WaitFuture future = discardOutput(process);

            // capture error for reporting later
            final String error = getErrorString(process).trim();

            try {
                // wait for upcoming result
                try {
                    // Blocks until the output copy reaches EOF. A failure in the copy job is
                    // rethrown as an IOException whose cause is the ExecutionException.
                    future.await();
                }
                catch (final ExecutionException e) {
                    throw (IOException)new IOException("Error reading output")
                        .initCause(e);
                }

                // grab the exit code
                final int exitCode = process.waitFor();
                // Set only after waitFor returns, so a process that has already exited is not
                // destroyed, even when its exit code is non-zero.
                ok = true;
                if (log.isDebugEnabled()) {
                    log.debug("Command " + command + " completed with " +
                        "exit code " + exitCode);
                }
                if (exitCode != 0) {
                    // Carries the trimmed stderr text captured earlier. It is empty when the
                    // process wrote nothing there.
                    throw new ProcessException(exitCode,error);
                }
            }
            catch (final InterruptedException e) {
                // Converted so that the method declares only IOException.
                throw (InterruptedIOException)new InterruptedIOException(
                    e.getMessage()).initCause(e);
            }
        }
        finally {
            // Any failure between start and the exit code (reading stderr, awaiting output,
            // interruption) kills the process so it is not left running.
            if (!ok) {
                try {
                    // Anything destroy throws is swallowed so it cannot replace the exception
                    // already propagating.
                    process.destroy();
                }
                catch (final Throwable e) {
                    // Ignore.
                }
            }
        }
    }

    /**
     * This method will discard anything that the process outputs to
     * its {@link Process#getInputStream()}.
     *
     * @param       process     the process.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture discardOutput(final Process process) {
        // The returned future completes when the stream hits EOF. The job closes the stream
        // itself.
        return discard(process.getInputStream(), "discard-output");
    }

    /**
     * This method will discard anything that the process outputs to
     * its {@link Process#getErrorStream()}.
     *
     * @param       process     the process.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture discardError(final Process process) {
        return discard(process.getErrorStream(), "discard-error");
    }

    /**
     * This method will redirect any output from the process to the given
     * output stream.  Note that the stream is not closed once copying
     * is complete.  This must be done explicitly.
     *
     * @param       process     the process.
     * @param       out         the output stream to copy to.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture redirectOutput(
            final Process process, final OutputStream out) {
        // The process stream is closed when the copy ends. The out stream is left open for the
        // caller.
        return redirect(process.getInputStream(), out, REDIRECT_OUTPUT);
    }

    /**
     * This method will redirect any output from the process to the given
     * output stream.  Note that the stream is not closed once copying
     * is complete.  This must be done explicitly.
     * <p>
     * This method transcodes the output from srcEncoding to dstEncoding.
     *
     * @param process       the process.
     * @param out           the output stream to copy to.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture redirectOutputWithRecoding(final Process process, final OutputStream out, final String srcEncoding,
    		final String dstEncoding) {
        // Encoding names that are null or not recognised disable transcoding, and the bytes are
        // copied unchanged.
        return redirect(process.getInputStream(), out, srcEncoding, dstEncoding, REDIRECT_OUTPUT);
    }

    /**
     * This method will redirect any output from the process to the given
     * output stream.  Note that the stream is not closed once copying
     * is complete.  This must be done explicitly.
     *
     * @param       process     the process.
     * @param       out         the output stream to copy to.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture redirectError(
            final Process process, final OutputStream out) {
        return redirect(process.getErrorStream(), out, REDIRECT_ERROR);
    }

    /**
     * This method will redirect any output from the process to the given
     * output stream.  Note that the stream is not closed once copying
     * is complete.  This must be done explicitly.
     * <p>
     * This method transcodes the output from srcEncoding to dstEncoding.
     *
     * @param process       the process.
     * @param out           the output stream to copy to.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture redirectErrorWithRecoding(final Process process, final OutputStream out, final String srcEncoding,
    		final String dstEncoding) {
        return redirect(process.getErrorStream(), out, srcEncoding, dstEncoding, REDIRECT_ERROR);
    }

    /**
     * This method will read the process output into a string.  This method
     * will block until EOF has been reached.
     *
     * @param       process     the process.
     */
    public String getOutputString(final Process process)
    throws IOException {
        return getOutputString(process, null);
    }

    /**
     * This method will read the process output into a string.  This method
     * will block until EOF has been reached.
     *
     * @param process     the process.
     * @param charset     encoding.
     */
    public String getOutputString(final Process process, final Charset charset)
    throws IOException {
        return IO.readText(IO.reader(process.getInputStream(), charset));
    }

    /**
     * This method will read the process error into a string.  This method
     * will block until EOF has been reached.
     *
     * @param       process     the process.
     */
    public String getErrorString(final Process process)
    throws IOException {
        return getErrorString(process, null);
    }

    /**
     * This method will read the process error into a string.  This method
     * will block until EOF has been reached.
     *
     * @param       process     the process.
     * @param       charset     encoding.
     */
    public String getErrorString(final Process process, final Charset charset)
    throws IOException {
        return IO.readText(IO.reader(process.getErrorStream(), charset));
    }

    /**
     * Reads process output on a separate thread returning the string with a
     * {@link Future}.
     *
     * @param   process     the process.
     *
     * @return  future for process output
     */
    public Future<String> getOutputStringFuture(final Process process) {
        return getOutputStringFuture(process, null);
    }

    /**
     * Reads process output on a separate thread returning the string with a
     * {@link Future}.
     *
     * @param   process     the process.
     * @param   charset     encoding.
     *
     * @return  future for process output
     */
    public Future<String> getOutputStringFuture(
            final Process process, final Charset charset) {
        final InputStream in = process.getInputStream();
        return getStringFuture(in, charset, "get-output-string");
    }

    /**
     * Reads process error on a separate thread returning the string with a
     * {@link Future}.
     *
     * @param   process     the process.
     *
     * @return  future for process error
     */
    public Future<String> getErrorStringFuture(final Process process) {
        return getErrorStringFuture(process, null);
    }

    /**
     * Reads process error on a separate thread returning the string with a
     * {@link Future}.
     *
     * @param   process     the process.
     * @param   charset     encoding.
     *
     * @return  future for process error
     */
    public Future<String> getErrorStringFuture(
            final Process process, final Charset charset) {
        final InputStream in = process.getErrorStream();
        return getStringFuture(in, charset, "get-error-string");
    }

    /**
     * The job owns the stream once submitted and closes it when done. If submit throws, for
     * example when the pool rejects the job, the job never runs, so the stream is closed here
     * instead.
     */
    private WaitFuture discard(final InputStream in, final String name) {
        boolean ok = false;
        final WaitFuture result;
        try {
            result = new WaitFuture(submit(new NamedCallable<Void>(name) {
                public Void call()
                throws IOException {
                    try {
                        try {
                            IO.copy(in, IO.NULL);
                        }
                        finally {
                            // Closed even when the copy fails.
                            IO.closeNoThrow(in);
                        }

                        return null;
                    }
                    finally {
                        if (log.isDebugEnabled()) {
                            log.debug("Job " + getName() + " completed");
                        }
                    }
                }
            }));
            ok = true;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(in);
            }
        }
        return result;
    }

    private WaitFuture redirect(final InputStream in,
                                final OutputStream out,
                                final String name) {
        return redirect(in, out, null, null, name);
    }

    private WaitFuture redirect(final InputStream in,
                                final OutputStream out,
                                final String srcEncoding,
                                final String dstEncoding,
                                final String name) {
        // Invalid names become null here, which forces a plain byte copy below.
        final String srcEnc = prepareEncoding(srcEncoding);
        final String dstEnc = prepareEncoding(dstEncoding);

        boolean ok = false;
        final WaitFuture result;
        try {
            result = new WaitFuture(submit(new NamedCallable<Void>(name) {
                public Void call()
                throws IOException {
                    // The pool thread is renamed for the duration of the job so thread dumps show
                    // which stream it is copying. The outer finally restores the name because pool
                    // threads are reused.
                    final Thread thread = Thread.currentThread();
                    // getName() returns the callable's name.
                    final String threadName = thread.getName();
                    try {
                        thread.setName(threadName + ": " + getName());
                        try {
                            try {
	                            // Transcoding happens only when both names are valid and differ
	                            // ignoring case. "UTF-8" to "utf-8" is a plain copy.
	                            if (null != srcEnc && null != dstEnc
	                            && !srcEnc.equalsIgnoreCase(dstEnc)) {
	                                // A non-null srcEnc is always the unchanged srcEncoding, and
	                                // likewise for dst, so the raw parameters here are the
	                                // validated names.
	                                IO.copy(in, srcEncoding, out, dstEncoding);
	                            }
	                            else {
	                                IO.copy(in, out);
	                            }
                            }
                            finally {
                                IO.closeNoThrow(in);
                            }

                            return null;
                        }
                        finally {
                            if (log.isDebugEnabled()) {
                                log.debug("Job " + getName() + " completed");
                            }
                        }
                    }
                    finally {
                        thread.setName(threadName);
                    }
                }
            }));
            ok = true;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(in);
            }
        }
        return result;
    }

    /**
     * Returns the name unchanged when Charset.forName accepts it. It returns null when the name is
     * null, illegal or unsupported: "UTF-8" stays "UTF-8", and an unknown name becomes null.
     */
    private String prepareEncoding(final String encoding) {
        String result = encoding;
        if (null != encoding) {
            try {
                Charset.forName(encoding);
            }
            catch (final Exception e) {
                result = null;
            }
        }
        return result;
    }

    private Future<String> getStringFuture(
                final InputStream in,
                final Charset charset,
                final String name) {
        boolean ok = false;
        final Future<String> result;
        try {
            // Unlike discard and redirect, this job does not close the stream itself. It is closed
            // here only when submit fails.
            result = submit(new NamedCallable<String>(name) {
                @Override
                public String call()
                throws IOException {
                    try {
                        return IO.readText(IO.reader(in, charset));
                    }
                    finally {
                        if (log.isDebugEnabled()) {
                            log.debug("Job " + getName() + " completed");
                        }
                    }
                }
            });
            ok = true;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(in);
            }
        }
        return result;
    }

    private <T> Future<T> submit(final Callable<T> callable) {
        if (log.isDebugEnabled()) {
            if (callable instanceof NamedCallable<?>) {
                final NamedCallable<T> named = (NamedCallable<T>)callable;
                log.debug("Submitting job " + named.getName() + " to thread pool");
            }
            else {
                log.debug("Submitting job to thread pool");
            }
        }
        // For a default-constructed instance, the first call here triggers SharedPoolInitializer.
        return pool.get().submit(callable);
    }
}
