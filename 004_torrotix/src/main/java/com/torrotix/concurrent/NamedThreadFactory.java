/*
 * Creates threads inside one ThreadGroup named after the factory and numbers them name-0, name-1
 * and so on from an atomic counter. Each thread gets the daemon flag chosen at construction.
 */
package com.torrotix.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread factory to assign a custom name to the threads it creates.
 */
public class NamedThreadFactory implements ThreadFactory {
    public static enum ThreadMode { DAEMON, NON_DAEMON }

    private final AtomicInteger counter;
    private final String name;
    private final ThreadGroup group;
    private final boolean daemon;
    
    public NamedThreadFactory(String name, ThreadMode threadMode) {
        // Any mode other than DAEMON, null included, yields non-daemon threads.
        this(name, (threadMode == ThreadMode.DAEMON));
    }
    
    @Deprecated
    public NamedThreadFactory(String name, boolean daemon) {
        super();
        
        this.counter = new AtomicInteger();
        this.name = name;
        this.daemon = daemon;
        // The group is made once per factory, with the current thread's group as its parent.
        this.group = new ThreadGroup(name);
    }
    
    @Deprecated
    public NamedThreadFactory(String name) {
        // Defaults to daemon threads.
        this(name, ThreadMode.DAEMON);
    }
    
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(group, runnable, nextThreadName());
        thread.setDaemon(daemon);
        
        return thread;
    }

    public String getName() {
        return name;
    }
    
    public ThreadGroup getGroup() {
        return group;
    }
    
    protected int nextId() {
        // getAndIncrement keeps ids unique, starting from 0, even when several threads call
        // newThread at once.
        return counter.getAndIncrement();
    }
    
    protected String nextThreadName() {
        return getName() + "-" + nextId();
    }
    
}
