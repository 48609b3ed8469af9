package com.torrotix.commons.util.processes;

import com.infradna.tool.bridge_method_injector.WithBridgeMethods;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.AbstractNamedCallable;
import com.torrotix.commons.util.concurrent.NamedCallable;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.NonPoolingExecutorService;
import com.torrotix.commons.util.concurrent.WaitFuture;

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
 * Utility methods for working with processes.
 *
 * @see ProcessBuilder
 * @see Process
 */
public final class Processes {
  
  /**
   * Creates an instance that will use a shared thread pool through which it
   * will execute its various duties.
   */
  public Processes() {
    // The shared pool is created on the first use of this constructor. Because of the holder
    // class, it is created only once.
    this(getSharedPool());
  }
  
  /**
   * Creates an instance that will use the provided thread {@code pool} through
   * which it will execute its various duties.
   *
   * @param pool the thread pool through which to execute b/g threads.
   *
   * @throws NullPointerException if {@code pool} is {@code null}.
   */
  public Processes(final ExecutorService pool) {
    // This class never shuts the pool down, so its lifecycle stays with whoever supplied it.
    this.pool = Check.nonNull(pool, "pool");
  }
  
  /**
   * Runs a command by starting the process under the specified {@code builder},
   * discarding all of the process's standard output stream and reading its
   * error stream as text until EOF.  Then waits for the process's exit status.
   * If the exit status is non-0, then a {@link ProcessException} carrying the
   * error text will be thrown.
   * <p>
   * If an error occurs, then the calling thread will attempt to destroy the
   * process under the given {@code builder} before returning.
   *
   * @param builder the process builder from which to start and run the process.
   *
   * @throws NullPointerException if {@code builder} is {@code null}.
   *
   * @throws ProcessException if the process under {@code builder} returns a
   * non-0 exit code.  The text from the error stream is thrown as part of the
   * exception.
   *
   * @throws IOException if starting {@code builder}'s process or if reading from
   * any of the resulting process's streams fails.  If the waiting thread is
   * interrupted, an {@link InterruptedIOException} is thrown.
   *
   * @see #discardOutput(Process)
   * @see #discardError(Process)
   */
  public void executeAndDiscardOutput(final ProcessBuilder builder)
      throws IOException {
    // Only the first element is used, for logging. An empty command list throws here, before any
    // process is started.
    final String command = builder.command().get(0);
    if (log.isDebugEnabled()) {
      log.debug("Executing command "+command);
    }
    // Nothing has been started before this line. If start fails, there is no process to destroy,
    // so it is left outside the try.
    final Process process = builder.start();
    boolean ok = false;
    try {
      // Standard output is drained on a pool thread while the calling thread reads standard error.
      // If only one pipe were read, a child that fills the other pipe's buffer would block, and
      // both sides would wait forever.
      final WaitFuture future = discardOutput(process);
      // The whole error stream is read to EOF before output is awaited. The text is trimmed and
      // kept for a possible ProcessException.
      final String error = getErrorString(process).trim();
      try {
        try {
          // The output job has to finish before the exit code is taken. A failure of that job
          // surfaces as an IOException with the cause attached.
          future.await();
        } catch (ExecutionException e) {
          throw (IOException)new IOException("Error reading output").initCause(e);
        }
        final int exitCode = process.waitFor();
        // This is set once the process has exited. A non-zero exit code then throws without a
        // destroy attempt, because there is nothing left to stop.
        ok = true;
        if (log.isDebugEnabled()) {
          log.debug("Command "+command+" completed with exit code "+exitCode);
        }
        if (exitCode != 0) {
          throw new ProcessException(exitCode, error);
        }
      } catch (InterruptedException e) {
        // Covers interruption in both await and waitFor. Here ok is still false, so the finally
        // block destroys the process.
        throw (InterruptedIOException)new InterruptedIOException(e.getMessage()).initCause(e);
      }
    } finally {
      // Runs on any failure before the exit code was obtained, including an unchecked exception.
      // Throwables from destroy are swallowed so they cannot hide the original error.
      if (!ok) {
        try {
          process.destroy();
        } catch (final Throwable ignore) {
        }
      }
    }
  }
  
  /**
   * Discards the given process's standard output stream by asynchronously
   * transferring all the available bytes to {@link
   * IO#NULL} until EOF is reached.
   * <p>
   * When the transfer has completed (either normally or exceptionally), the
   * stream is closed.  If the returned future is {@linkplain
   * WaitFuture#await() await}ed, then the stream will have been closed.
   *
   * @param process the process whose output stream will be discarded.  The
   * returned future may be {@linkplain Future#cancel cancelled} before having
   * completed.
   *
   * @return a future for all that needs to be done to discard the process's
   * standard output stream.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #discardError(Process)
   */
  @WithBridgeMethods(void.class)
  public WaitFuture discardOutput(final Process process) {
    // The bridge-method annotation keeps a void-returning variant of this method alongside the
    // WaitFuture one.
    return discard(process.getInputStream(), "discard-output");
  }
  
  /**
   * Discards the given process's standard error stream by asynchronously
   * transferring all the available bytes to {@link
   * IO#NULL} until EOF is reached.
   * <p>
   * When the transfer has completed (either normally or exceptionally), the
   * stream is closed.  If the returned future is {@linkplain
   * WaitFuture#await() await}ed, then the stream will have been closed.
   *
   * @param process the process whose error stream will be discarded.  The
   * returned future may be {@linkplain Future#cancel cancelled} before having
   * completed.
   *
   * @return a future for all that needs to be done to discard the process's
   * standard error stream.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #discardOutput(Process)
   */
  @WithBridgeMethods(void.class)
  public WaitFuture discardError(final Process process) {
    return discard(process.getErrorStream(), "discard-error");
  }
  
  /**
   * Redirects the given process's standard output stream by asynchronously
   * transferring all the available bytes to {@code out} until EOF is reached.
   * <p>
   * When the transfer has completed (either normally or exceptionally), the
   * process's stream is closed.  If the returned future is {@linkplain
   * WaitFuture#await() await}ed, then the stream will have been closed.
   *
   * @param process the process whose output stream will be redirected.  The
   * returned future may be {@linkplain Future#cancel cancelled} before having
   * completed.
   *
   * @param out the output stream to which {@code process} will be redirected.
   *
   * @return a future for all that needs to be done to redirect the process's
   * output stream.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #redirectError(Process,OutputStream)
   */
  @WithBridgeMethods(void.class)
  public WaitFuture redirectOutput(final Process process,
                                   final OutputStream out) {
    return redirect(process.getInputStream(), out, "redirect-output");
  }
  
  /**
   * Redirects the given process's standard error stream by asynchronously
   * transferring all the available bytes to {@code out} until EOF is reached.
   * <p>
   * When the transfer has completed (either normally or exceptionally), the
   * process's stream is closed.  If the returned future is {@linkplain
   * WaitFuture#await() await}ed, then the stream will have been closed.
   *
   * @param process the process whose error stream will be redirected.  The
   * returned future may be {@linkplain Future#cancel cancelled} before having
   * completed.
   *
   * @return a future for all that needs to be done to redirect the process's
   * error stream.
   *
   * @param out the output stream to which {@code process} will be redirected.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #redirectOutput(Process,OutputStream)
   */
  @WithBridgeMethods(void.class)
  public WaitFuture redirectError(final Process process,
                                  final OutputStream out) {
    return redirect(process.getErrorStream(), out, "redirect-error");
  }
  
  /**
   * Gets the given process's standard output stream contents as an easy-to-use
   * string.  This method is equivalent to invoking {@link
   * #getOutputString(Process,Charset)}{@code (process, null)}.  The calling
   * thread is blocked reading from the given process's standard output stream
   * until EOF is reached, and the final string is returned.
   * <p>
   * <b>Note</b>: if you need to asynchronously collect the string, then
   * consider calling {@link #getOutputStringFuture(Process)} instead.
   *
   * @param process the process whose output stream will be read.
   *
   * @return the contents of the given process's output stream, as a string.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @throws IOException if a read error occurs.
   *
   * @see #getErrorString(Process)
   */
  public String getOutputString(final Process process) throws IOException {
    return getOutputString(process, null);
  }
  
  /**
   * Gets the given process's standard output stream contents as an easy-to-use
   * string decoded from a character set.  This method is equivalent to {@link
   * IO#readText(Reader)}{@code (}{@link IO#reader(InputStream,Charset)}{@code
   * (process.getInputStream(), charset))}.  The calling thread is blocked
   * reading from the given process's standard output stream until EOF is
   * reached, and the final string is returned.
   * <p>
   * <b>Note</b>: if you need to asynchronously collect the string, then
   * consider calling {@link #getOutputStringFuture(Process,Charset)} instead.
   *
   * @param process the process whose output stream will be read.
   *
   * @return the contents of the given process's output stream, as a string.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @throws IOException if a read error occurs.
   */
  public String getOutputString(final Process process,
                                final Charset charset) throws IOException {
    return IO.readText(IO.reader(process.getInputStream(), charset));
  }
  
  /**
   * Gets the given process's error stream contents as an easy-to-use string.
   * This method is equivalent to invoking {@link
   * #getErrorString(Process,Charset)}{@code (process, null)}.  The calling
   * thread is blocked reading from the given process's error stream until EOF
   * is reached, and the final string is returned.
   * <p>
   * <b>Note</b>: if you need to asynchronously collect the string, then
   * consider calling {@link #getErrorStringFuture(Process)} instead.
   *
   * @param process the process whose error stream will be read.
   *
   * @return the contents of the given process's error stream, as a string.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @throws IOException if a read error occurs.
   *
   * @see #getOutputString(Process)
   */
  public String getErrorString(final Process process) throws IOException {
    return getErrorString(process, null);
  }
  
  /**
   * Gets the given process's error stream contents as an easy-to-use string
   * decoded from a character set.  This method is equivalent to {@link
   * IO#readText(Reader)}{@code (}{@link IO#reader(InputStream,Charset)}{@code
   * (process.getErrorStream(), charset))}.  The calling thread is blocked
   * reading from the given process's error stream until EOF is reached, and
   * the final string is returned.
   * <p>
   * <b>Note</b>: if you need to asynchronously collect the string, then
   * consider calling {@link #getErrorStringFuture(Process,Charset)} instead.
   *
   * @param process the process whose error stream will be read.
   *
   * @return the contents of the given process's error stream, as a string.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @throws IOException if a read error occurs.
   */
  public String getErrorString(final Process process,
                               final Charset charset) throws IOException {
    return IO.readText(IO.reader(process.getErrorStream(), charset));
  }
  
  /**
   * Gets the given process's standard output stream contents as an easy-to-use
   * string.  This method is equivalent to invoking {@link
   * #getOutputStringFuture(Process,Charset)}{@code (process, null)}.  A job is
   * submitted to this instance's thread pool to read from the given process's
   * out stream until EOF is reached, and the final string is returned.
   * <p>
   * The returned future may be {@linkplain Future#cancel cancelled} before EOF
   * is reached.
   *
   * @param process the process whose output stream will be read.  The returned
   * future may be {@linkplain Future#cancel cancelled} before being run.
   *
   * @return a future holding the process's entire output stream contents.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #getErrorStringFuture(Process)
   */
  public Future<String> getOutputStringFuture(final Process process) {
    return getOutputStringFuture(process, null);
  }
  
  /**
   * Gets the given process's standard output stream contents as an easy-to-use
   * string using the given character set.  This method is equivalent to invoking
   * {@link IO#readText(Reader)}{@code (}{@link
   * IO#reader(InputStream,Charset)}{@code (process.getInputStream(),
   * charset))}.  A job is submitted to this instance's thread pool to read from
   * the given process's out stream until EOF is reached, and the final string
   * is returned.
   * <p>
   * The returned future may be {@linkplain Future#cancel cancelled} before EOF
   * is reached.
   *
   * @param process the process whose output stream will be read.  The returned
   * future may be {@linkplain Future#cancel cancelled} before being run.
   *
   * @param charset the character set with which to read the stream contents, or
   * {@code null}.
   *
   * @return a future holding the process's entire output stream contents.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #getErrorStringFuture(Process,Charset)
   */
  public Future<String> getOutputStringFuture(final Process process,
                                              final Charset charset) {
    final InputStream in = process.getInputStream();
    return getStringFuture(in, charset, "get-output-string");
  }
  
  /**
   * Gets the given process's error stream contents as an easy-to-use string.
   * This method is equivalent to invoking {@link
   * #getErrorStringFuture(Process,Charset)}{@code (process, null)}.  A job is
   * submitted to this instance's thread pool to read from the given process's
   * error stream until EOF is reached, and the final string is returned.
   * <p>
   * The returned future may be {@linkplain Future#cancel cancelled} before EOF
   * is reached.
   *
   * @param process the process whose error stream will be read.  The returned
   * future may be {@linkplain Future#cancel cancelled} before being run.
   *
   * @return a future holding the process's entire error stream contents.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #getOutputStringFuture(Process)
   */
  public Future<String> getErrorStringFuture(final Process process) {
    return getErrorStringFuture(process, null);
  }
  
  /**
   * Gets the given process's error stream contents as an easy-to-use string
   * using the given character set.  This method is equivalent to invoking
   * {@link IO#readText(Reader)}{@code (}{@link
   * IO#reader(InputStream,Charset)}{@code (process.getErrorStream(),
   * charset))}.  A job is submitted to this instance's thread pool to read from
   * the given process's error stream until EOF is reached, and the final string
   * is returned.
   * <p>
   * The returned future may be {@linkplain Future#cancel cancelled} before EOF
   * is reached.
   *
   * @param process the process whose error stream will be read.  The returned
   * future may be {@linkplain Future#cancel cancelled} before being run.
   *
   * @param charset the character set with which to read the stream contents, or
   * {@code null}.
   *
   * @return a future holding the process's entire error stream contents.
   *
   * @throws NullPointerException if {@code process} is {@code null}.
   *
   * @see #getOutputStringFuture(Process,Charset)
   */
  public Future<String> getErrorStringFuture(final Process process,
                                             final Charset charset) {
    final InputStream in = process.getErrorStream();
    return getStringFuture(in, charset, "get-error-string");
  }
  
  /**
   * Gets the shared thread pool that this class will fallback to when you use
   * the {@linkplain #Processes() no-arg constructor}.
   *
   * @return the shared thread pool that is used when you use the no-arg
   * constructor.
   */
  private static ExecutorService getSharedPool() {
    return SharedPoolInitializer.sharedPool;
  }
  
  /**
   * Ownership rule: once the job is submitted, the job closes the stream. If submission itself
   * throws, for example when the pool rejects the job, the finally block below closes it instead.
   */
  private WaitFuture discard(final InputStream in, final String name) {
    boolean ok = false;
    try {
      final WaitFuture result =
        new WaitFuture(this.<Void>submit(new AbstractNamedCallable<Void>(name) {
            public Void call() throws IOException {
              try {
                try {
                  IO.copy(in, IO.NULL);
                } finally {
                  IO.closeNoThrow(in);
                }
                return null;
              } finally {
                if (log.isDebugEnabled()) {
                  log.debug("Job "+getName()+" completed");
                }
              }
            }
          }));
      // This is reached only after submit has returned, so the stream now belongs to the job.
      ok = true;
      return result;
    } finally {
      if (!ok) {
        IO.closeNoThrow(in);
      }
    }
  }
  
  private WaitFuture redirect(final InputStream in, final OutputStream out,
                              final String name) {
    boolean ok = false;
    try {
      final WaitFuture result =
        new WaitFuture(this.<Void>submit(new AbstractNamedCallable<Void>(name) {
            public Void call() throws IOException {
              // Pool threads are reused. The current name is saved so it can be restored after the
              // job instead of piling up suffixes on the thread.
              final Thread thread = Thread.currentThread();
              // This local shadows the method parameter of the same name. The job's own name comes
              // from getName().
              final String name = thread.getName();
              try {
                // While the job runs, the thread carries the job name, which helps to pick it out
                // in thread dumps and logs.
                thread.setName(name+": "+getName());
                try {
                  try {
                    IO.copy(in, out);
                  } finally {
                    // Only the process stream is closed. The caller's output stream is left open
                    // and stays the caller's to close.
                    IO.closeNoThrow(in);
                  }
                  return null;
                } finally {
                  if (log.isDebugEnabled()) {
                    log.debug("Job "+getName()+" completed");
                  }
                }
              } finally {
                thread.setName(name);
              }
            }
          }));
      ok = true;
      return result;
    } finally {
      if (!ok) {
        IO.closeNoThrow(in);
      }
    }
  }
  
  /**
   * If submission fails, the stream is closed below. Once submitted, the job only reads the stream
   * and does not close it here.
   */
  private Future<String> getStringFuture(final InputStream in,
                                         final Charset charset,
                                         final String name) {
    boolean ok = false;
    try {
      final Future<String> result =
        this.<String>submit(new AbstractNamedCallable<String>(name) {
          public String call() throws IOException {
            try {
              return IO.readText(IO.reader(in, charset));
            } finally {
              if (log.isDebugEnabled()) {
                log.debug("Job "+getName()+" completed");
              }
            }
          }
        });
      ok = true;
      return result;
    } finally {
      if (!ok) {
        IO.closeNoThrow(in);
      }
    }
  }
  
  /**
   * The name is logged only for NamedCallable jobs. The cast is unchecked but is used only to read
   * the name.
   */
  private <T> Future<T> submit(final Callable<T> callable) {
    if (log.isDebugEnabled()) {
      if (callable instanceof NamedCallable<?>) {
        @SuppressWarnings("unchecked")
        final NamedCallable<T> named = (NamedCallable<T>)callable;
        log.debug("Submitting job "+named.getName()+" to thread pool");
      } else {
        log.debug("Submitting job to thread pool");
      }
    }
    return pool.<T>submit(callable);
  }
  
  private final ExecutorService pool;
  
  /**
   * Holder class: the static block runs on first access to sharedPool, and the JVM's class
   * initialization makes that one-time and thread-safe.
   */
  private static final class SharedPoolInitializer {
    static {
      final NamedThreadFactory factory =
        new NamedThreadFactory("Processes.sharedPool", NamedThreadFactory.ThreadMode.DAEMON);
      // The system property is read once, at class initialization. Boolean.getBoolean is true only
      // when the property equals "true", ignoring case, so setting it later has no effect.
      if (Boolean.getBoolean(DISABLE_SHARED_POOL_KEY)) {
        if (log.isDebugEnabled()) {
          log.debug("Creating non-pooling shared thread \"pool\"");
        }
        sharedPool = new NonPoolingExecutorService(factory);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Creating shared thread pool");
        }
        // A cached pool adds a thread whenever none is idle, so many processes running at once
        // mean many threads. Idle threads are reclaimed after a timeout.
        sharedPool = Executors.newCachedThreadPool(factory);
      }
    }
    
    static ExecutorService sharedPool;
  }
  
  /**
   * The system property that selects the non-pooling shared executor. It must be set before the
   * shared pool is first used.
   */
  static final String DISABLE_SHARED_POOL_KEY =
    "com.torrotix.commons.util.processes.Processes.disableSharedPool";
  
  private static final Logger log = Logger.getLogger(Processes.class);
}
