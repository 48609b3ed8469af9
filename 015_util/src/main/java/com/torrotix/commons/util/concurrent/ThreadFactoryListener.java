package com.torrotix.commons.util.concurrent;

/**
 * Told of each thread a {@link NamedThreadFactory} creates, before it is started.
 */
public interface ThreadFactoryListener {

    void threadCreated(Thread thread);
}
