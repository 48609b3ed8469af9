package com.torrotix.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * A {@link ThreadFactory} that assigns meaningful {@link Thread Thread
 * names} to created threads.
 */
@BridgeMethodsAdded
public class NamedThreadFactory
        implements ThreadFactory {
    /**
     * Enum to track the daemon status of threads created by a NamedThreadFactory.
     */
    @BridgeMethodsAdded
    public static enum ThreadMode {
        DAEMON, NON_DAEMON;
    }

    /**
     * A named thread implementation that clears NDC information before
     * the thread terminates.
     */
    @BridgeMethodsAdded
    private static final class NamedThread
            extends Thread {
        /**
         * Create an instance.
         *
         * @param group The thread group.
         * @param target The thread's target.
         * @param name The thread's name.
         */
        NamedThread(
                final ThreadGroup group,
                final Runnable target,
                final String name) {
            super(group, target, name);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            try {
                super.run();
            }
            finally {
                // Removing the log4j NDC in finally clears this thread's diagnostic context even
                // when the target throws, so no context stays behind after the thread ends.
                NDC.remove();
            }
        }
    }

    /**
     * A named thread group implementation that logs notice of uncaught exceptions
     * to its log4j logger.
     */
    @BridgeMethodsAdded
    private static final class NamedThreadGroup
            extends ThreadGroup {
        private final Logger log;

        /**
         * Create an instance.
         *
         * @param name The thread group name.
         */
        NamedThreadGroup(
                final String name) {
            super(name);

            // For a factory named "worker" the logger is
            // "com.torrotix.commons.util.concurrent.NamedThreadFactory[worker]".
            this.log = Logger.getLogger(NamedThreadFactory.class.getName() + '[' + name + ']');
        }

        @Override
        public void uncaughtException(
                final Thread t,
                final Throwable e) {
            // This logs at fatal level in place of ThreadGroup's default of printing the stack
            // trace to standard error.
            this.log.fatal(t + " terminated due to uncaught exception: " + e, e);
        }
    }

    private final AtomicInteger counter;
    private final String name;
    private final ThreadGroup group;
    private final boolean daemon;
    private final CopyOnWriteArrayList<ThreadFactoryListener> listeners;

    /**
     * Create an instance.
     *
     * @param name The name to be assigned to all managed threads.
     * @param threadMode whether the threads should be daemon threads
     */
    public NamedThreadFactory(
            final String name,
            final ThreadMode threadMode) {
        this.counter = new AtomicInteger();
        this.listeners = new CopyOnWriteArrayList<ThreadFactoryListener>();
        this.name = name;
        this.daemon = threadMode == ThreadMode.DAEMON;
        // One group per factory, shared by every thread it creates.
        this.group = new NamedThreadGroup(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Thread newThread(
            final Runnable runnable) {
        // For a factory named "worker" the threads are "worker-0", "worker-1" and so on.
        final Thread thread = new NamedThread(this.group, runnable, nextThreadName());
        thread.setDaemon(this.daemon);

        // Listeners see the thread before it is returned, so before the caller can start it; they
        // can still change its settings. The copy-on-write list lets listeners be added or removed
        // while this loop runs.
        for (ThreadFactoryListener listener : this.listeners) {
            listener.threadCreated(thread);
        }

        return thread;
    }

    /**
     * Obtain the name that was given to this factory.
     *
     * @return The name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Obtain the thread group used by this factory.
     *
     * @return The thread group.
     */
    public ThreadGroup getGroup() {
        return this.group;
    }

    /**
     * Obtain the thread ordinal.
     *
     * @return The next thread ordinal.
     */
    protected int nextId() {
        // getAndIncrement returns the old value, so ids start at 0 and stay unique across
        // concurrent calls. Past Integer.MAX_VALUE they wrap to negative numbers.
        return this.counter.getAndIncrement();
    }

    /**
     * Obtain the next thread name.
     *
     * @return The name.
     */
    protected String nextThreadName() {
        return getName() + '-' + nextId();
    }

    public void addThreadFactoryListener(
            ThreadFactoryListener listener) {
        this.listeners.add(listener);
    }

    public void removeThreadFactoryListener(
            ThreadFactoryListener listener) {
        this.listeners.remove(listener);
    }
}
