/*
 * Runs each task on a new thread from its factory and tracks the live threads in a set guarded by
 * the service's monitor. Each task's wrapper removes its thread and wakes waiters when the task
 * ends, which is what lets isTerminated and awaitTermination see completion. shutdown only refuses
 * new tasks, while shutdownNow also interrupts the running ones.
 */
package com.torrotix.commons.util.concurrent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * An {@link java.util.concurrent.ExecutorService} that runs each task on a new thread of its
 * factory; no thread is reused.
 */
public class NonPoolingExecutorService extends AbstractExecutorService {

    private final ThreadFactory factory;
    /**
     * Guarded by this; holds each thread from the moment it is registered until its task ends.
     */
    private final Set<Thread> running = new HashSet<Thread>();
    private boolean shutdown;

    public NonPoolingExecutorService(ThreadFactory factory) {
        this.factory = factory;
    }

    /**
     * The shutdown check and the registration happen under one lock, so a task cannot pass a
     * concurrent shutdown without being tracked.
     */
    public void execute(final Runnable command) {
        Thread thread;
        synchronized (this) {
            if (shutdown) {
                throw new RejectedExecutionException("shut down");
            }
            // The finally block removes the thread even when the task throws; notifyAll wakes
            // awaitTermination to check again.
            thread = factory.newThread(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    }
                    finally {
                        synchronized (NonPoolingExecutorService.this) {
                            running.remove(Thread.currentThread());
                            NonPoolingExecutorService.this.notifyAll();
                        }
                    }
                }
            });
            // Registered before start, so the removal in the wrapper always follows the add, even
            // for a task that ends at once.
            running.add(thread);
        }
        thread.start();
    }

    public synchronized void shutdown() {
        shutdown = true;
    }

    /**
     * Interrupts the running tasks; none waits, so the list is empty.
     */
    public synchronized List<Runnable> shutdownNow() {
        // Interruption only asks tasks to stop; one that ignores it keeps isTerminated false until
        // it ends.
        shutdown = true;
        for (Thread thread : running) {
            thread.interrupt();
        }
        return Collections.emptyList();
    }

    public synchronized boolean isShutdown() {
        return shutdown;
    }

    public synchronized boolean isTerminated() {
        // Shutdown with tasks still running is not yet terminated; it becomes so once the last
        // thread removes itself.
        return shutdown && running.isEmpty();
    }

    public synchronized boolean awaitTermination(long timeout, TimeUnit unit)
    throws InterruptedException {
        // The deadline is fixed once, for example now plus 2,000,000,000 ns for 2 seconds, and
        // each wake-up waits only for what is left.
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!isTerminated()) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            // timedWait releases the monitor so ending tasks can remove themselves; the loop
            // checks again after any wake-up, including spurious ones.
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }
}
