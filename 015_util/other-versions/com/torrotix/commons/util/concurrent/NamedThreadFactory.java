package com.torrotix.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * A {@link ThreadFactory} that names threads in sequence and notifies
 * various listeners of the construction of new ones.
 */
@BridgeMethodsAdded
public class NamedThreadFactory implements ThreadFactory {
    
    @BridgeMethodsAdded
    public static enum ThreadMode {
        DAEMON,
        NON_DAEMON;
    }
    
    @BridgeMethodsAdded
    private static class NamedThreadGroup extends ThreadGroup {
        
        private final Logger log;
        
        /**
         * Each factory has its own group, so getGroup() holds exactly this factory's threads.
         */
        NamedThreadGroup(final String name) {
            super(name);
            
            // The logger name includes the factory name, so failures can be traced to their
            // factory.
            log = Logger.getLogger(
                NamedThreadFactory.class.getName() + "[" + name + "]");
        }
        
        /**
         * Threads with their own uncaught exception handler bypass this; all others have their
         * failure logged at fatal level.
         */
        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            log.fatal(t + " terminated due to uncaught exception: " + e, e);
        }
    }
    
    private final AtomicInteger counter = new AtomicInteger();
    
    private final String name;
    private final ThreadGroup group;
    private final boolean daemon;
    /**
     * Set semantics: adding the same listener twice still gives one notification per thread.
     */
    private final Set<ThreadFactoryListener> listeners = 
        Collections.synchronizedSet(new HashSet<ThreadFactoryListener>());
    
    /**
     * Creates a new thread factory.
     * 
     * @param   name The base name of created threads.
     * @param   threadMode The thread mode; threads are daemons only for
     *  {@link ThreadMode#DAEMON}.
     */
    public NamedThreadFactory(final String name,
            final ThreadMode threadMode) {
        
        this.name = name;
        
        // Only DAEMON gives daemon threads; any other mode, including null, gives non-daemon
        // threads.
        this.daemon = (threadMode == ThreadMode.DAEMON);
        
        group = new NamedThreadGroup(name);
    }
    
    /**
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(group, runnable, nextThreadName());
        
        // Daemon status must be set before the thread is started. The thread is returned
        // unstarted.
        thread.setDaemon(daemon);
        
        // Iterating a synchronizedSet needs its lock, or a concurrent add or remove could break
        // the loop. Listeners run on the caller's thread, before the new thread starts.
        synchronized (listeners) {
            for (final ThreadFactoryListener listener : listeners) {
                listener.threadCreated(thread);
            }
        }
        
        return thread;
    }
    
    /**
     * Gets the name of this thread factory.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the thread group containing all threads created by this factory.
     */
    public ThreadGroup getGroup() {
        return group;
    }
    
    /**
     * Gets the next sequential ID from this factory.
     */
    protected int nextId() {
        // IDs start at 0 and increase atomically, so concurrent calls still get distinct names.
        return counter.getAndIncrement();
    }
    
    /**
     * Builds the next thread name from the factory name and the next ID.
     */
    protected String nextThreadName() {
        // For example, a factory named "worker" yields "worker-0", "worker-1", and so on.
        return getName() + "-" + nextId();
    }
    
    /**
     * Attaches a {@link ThreadFactoryListener} to {@link #newThread(Runnable)}
     * such that its {@link ThreadFactoryListener#threadCreated(Thread)} method
     * is called on all new threads.
     */
    public void addThreadFactoryListener(
            final ThreadFactoryListener listener) {
        
        listeners.add(listener);
    }
    
    /**
     * Detaches a {@link ThreadFactoryListener} from these threads.  See
     * {@link #addThreadFactoryListener(ThreadFactoryListener)}.
     */
    public void removeThreadFactoryListener(
            final ThreadFactoryListener listener) {
        
        listeners.remove(listener);
    }

}
