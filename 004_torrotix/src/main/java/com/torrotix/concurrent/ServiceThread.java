/*
 * A thread base class that runs the subclass's call() once and counts down a shutdown latch when
 * it ends. The latch must be set before start(). start() then marks the thread started, checks the
 * latch, runs prestart() and only after that starts the underlying thread. Failures from call()
 * are logged unless their root cause is an interruption.
 */
package com.torrotix.concurrent;

import com.torrotix.commons.util.ExceptionSupport;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A service-like thread that may be started one time per life cycle.
 */
public abstract class ServiceThread extends Thread {
    private AtomicStartSupport atomicStartSupport;
    private ExceptionSupport exceptionSupport;
    
    private CountDownLatch shutdownLatch;
    private Logger logger;
    
    public ServiceThread(String theName) {
        super(theName);
        this.atomicStartSupport = new AtomicStartSupport();
        this.exceptionSupport = new ExceptionSupport();
    }

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        // Once the thread is started, the latch can no longer be replaced.
        getAtomicStartSupport().assertNotStarted();
        this.shutdownLatch = shutdownLatch;
    }
    
    @Override
    public void start() {
        // The started flag is set before validation, so if the latch check throws, the thread
        // stays marked started and any later start() also fails.
        getAtomicStartSupport().assertNotStartedAndSetStarted();
        validateAtStart();
        prestart();
        super.start();
    }
    
    @Override
    public void run() {
        ExceptionSupport support = getExceptionSupport();
        Logger log = getLogger();
        
        try {
            log.debug("Starting thread " + getName());
            call();
        }
        catch(Throwable t) {
            // A failure whose root cause the support reports as an interruption ends the thread
            // without an error log.
            if(!support.isRootCauseInterruption(t)) {
                support.logError(log, "Failure in thread " + getName(), t);
            }
        }
        finally {
            // This runs on normal and on failed exits, so anyone awaiting the latch learns that
            // this thread ended either way.
            getShutdownLatch().countDown();

            if(log.isDebugEnabled()) {
                log.debug("Thread " + getName() + " shutdown complete");
            }
        }
    }
    
    protected abstract void call() throws Exception;
    
    /**
     * Invoked after construction but before {@link Thread#start() base thread
     * start} (and the thread has not been started).
     */
    protected void prestart() {
        // do nothing
    }

    public boolean isStarted() {
        return getAtomicStartSupport().isStarted();
    }

    public void sleepFor(long millis) throws InterruptedException {
        // Only this thread may sleep through this method; any other caller gets
        // IllegalStateException.
        if(Thread.currentThread() != this) {
            throw new IllegalStateException("invalid thread");
        }

        Thread.sleep(millis);
    }

    protected void validateAtStart() {
        if(getShutdownLatch() == null) {
            throw new IllegalStateException("shutdownLatch not set");
        }
    }
    
    protected CountDownLatch getShutdownLatch() {
        return shutdownLatch;
    }
    
    protected synchronized Logger getLogger() {
        // The logger is created lazily for the runtime subclass, and synchronization makes
        // concurrent first calls share one logger.
        if(logger == null) {
            logger = Logger.getLogger(getClass());
        }
        
        return logger;
    }
    
    protected synchronized void setLogger(Logger logger) {
        this.logger = logger;
    }
    
    protected AtomicStartSupport getAtomicStartSupport() {
        return atomicStartSupport;
    }

    protected void setAtomicStartSupport(AtomicStartSupport startSupport) {
        this.atomicStartSupport = startSupport;
    }
    
    protected void setExceptionSupport(ExceptionSupport exceptionSupport) {
        this.exceptionSupport = exceptionSupport;
    }
    
    protected ExceptionSupport getExceptionSupport() {
        return exceptionSupport;
    }
    
}
