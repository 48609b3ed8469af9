package com.torrotix.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.concurrent.once.RunOnce;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Framework for services.  Services must be explicitly {@link #start() started}
 * prior to use and can only be started one time.  Once a service has been
 * started, it can be {@link #stop() stopped} one or more times but cannot be
 * restarted.
 * 
 * Stopping occurs in two steps:
 * <ul>
 *  <li>Immediately upon {@link #stop()} {@link #beginStop()} is called, signaling
 *  that the service has been stopped.</li>
 *  <li>At some point defined by the implementation, {@link #completeStop()}
 *  releases the resources used by the service.  This happens at most once;
 *  subsequent calls are a no-op.</li>
 * </ul>
 * 
 * @see Service#completeStop()
 */
@BridgeMethodsAdded
public abstract class Service {
    
    /**
     * Convenience function for stopping a {@link Service} only if the 
     * {@link Service} is not {@code null}. Stopping is performed in complete,
     * identical fashion as {@link Service#stop()}. 
     * 
     * @param   service The {@link Service} to {@link #stop}, if any, may be 
     *  {@code null}.
     */
    public static void stop(final Service service) {
        // A null service is ignored, so partly built setups can be stopped without checks.
        if (service != null) {
            service.stop();
        }
    }
    
    /**
     * Convenience function which is functionally identical to 
     * {@link Service#stop(Service)}, but for an {@link ExecutorService}. 
     * 
     * @param   executor An {@link ExecutorService} to shutdown;  may be 
     *  {@code null}.
     */
    public static void shutdownNow(final ExecutorService executor) {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
    
    /** 
     * Convenience function which is functionally identical to 
     * {@link Service#join(Thread)}, but for an {@link ExecutorService}. 
     * Blocks indefinitely awaiting termination.
     * 
     * @param   executor An {@link ExecutorService} to await; may be {@code null}.
     * 
     * @throws  InterruptedException if the current thread is interrupted.
     */
    public static void awaitTermination(final ExecutorService executor)
            throws InterruptedException {
        
        if (executor != null) {
            // Long.MAX_VALUE seconds means waiting until the executor terminates.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
    }
    
    /**
     * Interrupts {@link Thread}s, conditionally on whether they exist or not.
     * 
     * @param   thread The {@link Thread} to interrupt, if any
     */
    protected static void interrupt(final Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }
    
    /**
     * Like {@link Thread#join()} - but never throws if {@code thread} is 
     * {@code null}.
     * 
     * @param   thread The thread to join, or {@code null}
     * @throws  InterruptedException if the current thread is interrupted.
     */
    protected static void join(final Thread thread) throws InterruptedException {
        if (thread != null) {
            thread.join();
        }
    }

    /** Support for atomic starting this class. */
    private final AtomicStartSupport atomicStartSupport = new AtomicStartSupport(); 
    
    /**  Handles {@link #completeStop()}, running the release work only once. */
    private final Runnable completeStopAction = new RunOnce() {
        
        @Override
        protected void doRun() {
            // The latch is counted down in finally, so waiters are released even if logging fails.
            try {
                final Logger log = Service.this.getLogger();
                try {
                    Service.this.releaseResources();
                    
                } catch (Throwable t) {
                    // Release failures are logged, not thrown, so completeStop() callers and the
                    // latch are not affected.
                    log.error("Exception while releasing resources", t);
                }
                if (log.isDebugEnabled()) {
                    log.debug(Service.this.getClass().getSimpleName() + " stopped");
                }
                
            } finally {
                Service.this.shutdownLatch.countDown();
            }
        }
    };
    
    private final CountDownLatch shutdownLatch;
    private volatile boolean stopped;
    
    /**
     * Creates a service.
     * 
     * @param   shutdownLatch  A latch to count-down when this class completes
     *  shutdown; must not be {@code null}.
     */
    protected Service(final CountDownLatch shutdownLatch) {
        // The latch is required because completeStopAction always counts it down.
        this.shutdownLatch = Check.nonNull(shutdownLatch, "shutdownLatch");
    }
    
    /**
     * Starts the service.  May only be called once.
     */
    public void start() {
        final Logger log = getLogger();
        
        // The started flag is set before resources are acquired, so a second start() fails, and a
        // stop() during acquisition is already accepted.
        atomicStartSupport.assertNotStartedAndSetStarted();
        
        try {
            acquireResources();
            if (log.isDebugEnabled()) {
                log.debug(getClass().getSimpleName() + " started");
            }
            
        } catch (Throwable t) {
            // When acquiring fails, the service is stopped in both steps, with completeStop() run
            // even if beginStop() throws.
            try {
                if (log.isDebugEnabled()) {
                    log.debug(getClass().getSimpleName() + " failed during start");
                }
                
                try {
                    beginStop();
                } finally {
                    completeStop();
                }
            } catch (Throwable swallow) {
                // The finally below still runs after this return, so t is handed to
                // Exceptions.throwIt even when cleanup itself threw.
                return;
                
            } finally {
                Exceptions.throwIt(t);
            }
            
        } finally {
            // A stop() that arrived while resources were being acquired is repeated here, so it
            // also reaches resources acquired after it.
            if (stopped) {
                beginStop();
            }
        }
    }
    
    /**
     * Signals the service to stop.  Does nothing if the service hasn't been
     * started.
     * 
     * @see Service#beginStop()
     * @see Service#completeStop()
     */
    public void stop() {
        // Before start() this does nothing and the stopped flag stays false.
        if (atomicStartSupport.isStarted()) {
            stopped = true;
            beginStop();
        }
    }
    
    protected void assertNotStart() {
        atomicStartSupport.assertNotStarted();
    }
    
    protected void assertStarted() {
        atomicStartSupport.assertStarted();
    }
    
    /**
     * @see #stop()
     */
    protected abstract void beginStop();
    
    /**
     * @see #start()
     */
    protected abstract void acquireResources() throws Exception;
    
    /**
     * Invoked at most once, through {@link #completeStop()}.
     * 
     * @see #stop()
     */
    protected abstract void releaseResources();

    protected abstract Logger getLogger();
    
    /**
     * Completes stopping.  Whatever work is required should be undertaken once 
     * in a thread-safe manner.  This method should be invoked whenever 
     * stopping needs to be completed, and <i>must be invoked</i> at some point 
     * in the future if anything else beside the {@link Service#stop()} call 
     * needs to occur.
     */
    protected void completeStop() {
        // RunOnce runs doRun() at most once, so repeated or concurrent calls release and count
        // down only once.
        completeStopAction.run();
    }
}
