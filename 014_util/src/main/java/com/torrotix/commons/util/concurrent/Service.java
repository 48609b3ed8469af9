package com.torrotix.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.concurrent.once.RunOnce;
import com.torrotix.concurrent.AtomicStartSupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Provides an atomic start/stop {@link Service} life-cycle.
 * <p />
 * To use this class, subclasses must do some or all of the following:
 * <ol>
 * <li>Provide an implementation of {@link #beginStop}.</li>
 * <li>Provide an implementation of {@link #acquireResources}.</li>
 * <li>Provide an implementation of {@link #releaseResources}.</li>
 * <li>Call {@link #assertNotStart} prior to inspection or modification of any internal state.</li>
 * <li>Call {@link #assertStarted} prior to inspection or modification of any internal state.</li>
 * <li>Call {@link #completeStop} after the service has stopped.</li>
 * </ol>
 */
@BridgeMethodsAdded
public abstract class Service {
    /**
     * Safely attempts to stop a {@link Service}.
     * <p />
     * This is equivalent to:
     * <p>
     * <ol>
     * <li>if ({@code service} is {@code null}) return;</li>
     * <li>{@code service.stop()}</li>
     * </ol>
     *
     * @param service the {@link Service} to stop.
     */
    public static void stop(Service service) {
        // A null service is ignored, so callers can stop fields that were never set.
        if (service != null) {
            service.stop();
        }
    }

    /**
     * Safely attempts to stop a {@link ExecutorService}.
     * <p />
     * This is equivalent to:
     * <p>
     * <ol>
     * <li>if ({@code executor} is {@code null}) return;</li>
     * <li>{@code executor.shutdownNow()}</li>
     * </ol>
     *
     * @param executor the {@link ExecutorService} to stop.
     */
    public static void shutdownNow(ExecutorService executor) {
        if (executor != null) {
            executor.shutdownNow(); // NOPMD
        }
    }

    /**
     * Safely attempts to call {@link ExecutorService#awaitTermination}.
     * Does nothing if {@code executor} is {@code null}.
     *
     * @param executor the {@link ExecutorService} to wait for.
     * @throws InterruptedException if interrupted.
     */
    public static void awaitTermination(ExecutorService executor) throws InterruptedException {
        if (executor != null) {
            // Long.MAX_VALUE seconds makes this wait without a practical limit. Whether the
            // executor actually terminated is not returned.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
    }

    /**
     * Safely attempts to call {@link Thread#interrupt}.
     * Does nothing if {@code thread} is {@code null}.
     *
     * @param thread the {@link Thread} to interrupt.
     */
    protected static void interrupt(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Safely attempts to call {@link Thread#join()}.
     * Does nothing if {@code thread} is {@code null}.
     *
     * @param thread the {@link Thread} to join.
     *
     * @throws InterruptedException if interrupted.
     */
    protected static void join(Thread thread) throws InterruptedException {
        if (thread != null) {
            thread.join();
        }
    }

    /**
     * Controls {@link #start} transitions.
     */
    private final AtomicStartSupport atomicStartSupport = new AtomicStartSupport();

    /**
     * Controls {@link #stop} transitions.
     */
    private final Runnable completeStopAction = new RunOnce() {
        @Override
        protected void doRun() {
            // The latch is counted down in finally, so threads waiting for shutdown are released
            // even if logging throws. A releaseResources failure is only logged.
            try {
                Logger log = getLogger();

                try {
                    releaseResources();
                }
                catch (Throwable t) {
                    log.error("Exception while releasing resources", t);
                }

                if (log.isDebugEnabled()) {
                    log.debug(Service.this.getClass().getSimpleName() + " stopped");
                }
            }
            finally {
                // release threads waiting for the shutdown
                shutdownLatch.countDown();
            }
        }
    };

    /**
     * The latch to open when the service has completely shutdown.
     */
    private final CountDownLatch shutdownLatch;

    /**
     * Used to terminate immediately after starting.
     */
    private volatile boolean stopped;

    /**
     * Creates an instance.
     */
    protected Service(CountDownLatch shutdownLatch) {
        this.shutdownLatch = Check.nonNull(shutdownLatch, "shutdownLatch");
    }

    /**
     * Starts the {@link Service}.
     * <p />
     * This is safe to call only once.  Once the method completes, this
     * {@link Service} is considered started.  If an exception is
     * encountered while acquiring resources, the service is stopped and
     * its resources are released.
     * <p />
     * Even if an exception is encountered, the {@link Throwable} will be
     * rethrown.
     *
     * @throws IllegalStateException if the {@link Service} has already been started.
     */
    public void start() {
        // local reference to logger
        Logger log = getLogger();

        // assert the service has not been started
        this.atomicStartSupport.assertNotStartedAndSetStarted();

        // The started flag is set before acquireResources, so a concurrent stop() during
        // acquisition sets stopped and calls beginStop while resources are still being acquired.
        // Together with the finally below, beginStop can run more than once and must tolerate
        // that.
        try {
            // acquire the resources
            acquireResources();

            if (log.isDebugEnabled()) {
                log.debug(getClass().getSimpleName() + " started");
            }
        }
        catch (Throwable t) {
            // On failure the service is stopped and released. Any throwable from that cleanup is
            // swallowed so that t, not a cleanup error, is the one passed to Exceptions.throwIt.
            try {
                // log this exception
                log.error(getClass().getSimpleName() + " failed during start", t);

                // ensure the service was stopped
                try {
                    beginStop();
                }
                finally {
                    completeStop();
                }
            }
            catch (Throwable swallow) {
                // the original failure is rethrown below
            }
            finally {
                Exceptions.throwIt(t);
            }
        }
        finally {
            // if we were asked to stop while starting, now's our chance ;-)
            if (this.stopped) {
                // The volatile stopped flag makes a stop() that arrived during acquisition visible
                // here. beginStop then runs again after acquisition, and also after a failed start
                // if stop() had been called.
                beginStop();
            }
        }
    }

    /**
     * Stops the {@link Service}.
     * <p />
     * Does nothing if the {@link Service} has not been started.
     */
    public void stop() {
        // Before start() this does nothing and leaves stopped false, so a later start() will not
        // stop itself.
        if (this.atomicStartSupport.isStarted()) {
            // mark the service as "in stop mode" in case we're in the middle of starting
            this.stopped = true;

            // begin the stop process
            beginStop();
        }
    }

    /**
     * Asserts the service has not been started.
     *
     * @throws IllegalStateException if the service has been started.
     */
    protected void assertNotStart() {
        this.atomicStartSupport.assertNotStarted();
    }

    /**
     * Asserts the service has been started.
     *
     * @throws IllegalStateException if the service has not been started.
     */
    protected void assertStarted() {
        this.atomicStartSupport.assertStarted();
    }

    /**
     * Called from the subclass after all {@link #beginStop} operations
     * have completed.
     */
    protected void completeStop() {
        // Reached from the subclass and from start()'s failure path, so both routes share the same
        // release, logging and latch countdown.
        this.completeStopAction.run();
    }

    /**
     * Called by the {@link Service} when {@link #stop} is called.
     */
    protected abstract void beginStop();

    /**
     * Called from {@link #start}.
     * 
     * @throws Exception if encountered while acquiring resources.
     */
    protected abstract void acquireResources()
            throws Exception;

    /**
     * Called from {@link #completeStop}.
     */
    protected abstract void releaseResources();

    /**
     * Called by the {@link Service} to log out {@link Service} messages.
     */
    protected abstract Logger getLogger();
}
