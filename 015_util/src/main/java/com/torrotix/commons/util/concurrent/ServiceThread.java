package com.torrotix.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.concurrent.AtomicStartSupport;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A {@link Thread} that manages the complete startup, service, and shutdown
 * lifecycle without additional and externally-managed resources.
 */
@BridgeMethodsAdded
public abstract class ServiceThread extends Thread {
    
    /** Support for atomic starting this class. */
    private final AtomicStartSupport atomicStartSupport = new AtomicStartSupport();
    private final CountDownLatch shutdownLatch;
    
    /**
     * Creates a thread.
     * 
     * @param   name The thread name.
     * @param   shutdownLatch  A latch to count-down when this class completes
     *  shutdown; must not be null.
     */
    public ServiceThread(final String name,
            final CountDownLatch shutdownLatch) {
    
        super(name);
        // The latch is required because run() always counts it down.
        this.shutdownLatch = Check.nonNull(shutdownLatch, "shutdownLatch");
    }
    
    /**
     * @see java.lang.Thread#start()
     */
    @Override
    public void start() {
        // Checked before prestart(), so prestart() runs at most once and never on a second start()
        // call.
        atomicStartSupport.assertNotStartedAndSetStarted();
        
        // prestart() runs on the calling thread before the new thread exists.
        prestart();
        
        super.start();
    }
    
    @Override
    public void run() {
        final Logger log = getLogger();
        
        try {
            log.debug("Started thread " + getName());
            doRun();
            
        } catch (Throwable t) {
            // Failures caused by interruption are treated as normal shutdown and not logged as
            // errors.
            if (!Exceptions.isCauseInterruption(t)) {
                log.error("Failure in thread " + getName(), t);
            }
            
        } finally {
            // Counted down on every exit path so waiters for shutdown are always released.
            shutdownLatch.countDown();
            if (log.isDebugEnabled()) {
                log.debug("Thread " + getName() + " shutdown complete");
            }
        }
    }
    
    public boolean isStarted() {
        return atomicStartSupport.isStarted();
    }
    
    protected void prestart() {
        // Empty
    }
    
    protected void assertNotStarted() {
        atomicStartSupport.assertNotStarted();
    }
    
    protected void assertStarted() {
        atomicStartSupport.assertStarted();
    }
    
    protected abstract void doRun() throws Exception;
    protected abstract Logger getLogger();
}
