/*
 * Handles a throwable that escapes a lock manager thread by printing a notice and its stack trace
 * to standard error, then shutting the manager down.
 */
package com.torrotix.commons.locking.basic;

final class BasicLockManagerUncaughtExceptionHandler
implements Thread.UncaughtExceptionHandler {
    
    BasicLockManager manager;
    
    public BasicLockManagerUncaughtExceptionHandler(BasicLockManager manager) {
        this.manager = manager;
    }

    public void uncaughtException(Thread thread, Throwable throwable) {
        System.err.println("A LockManager thread threw an exception, shutting down manager");
        throwable.printStackTrace(System.err);
        // Shutdown runs after the printout, so the trace is written even if shutdown throws.
        this.manager.shutdown();
    }
}
