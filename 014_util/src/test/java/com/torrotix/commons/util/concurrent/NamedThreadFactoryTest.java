/*
 * Checks that NamedThreadFactory names threads after its prefix with a count starting at 0, makes
 * them daemons in a thread group named after the prefix, and tells a listener of each thread only
 * while the listener is registered.
 */
package com.torrotix.commons.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NamedThreadFactoryTest {

    @Test
    public void namesThreadsAndTellsListeners() {
        NamedThreadFactory factory = new NamedThreadFactory("worker", NamedThreadFactory.ThreadMode.DAEMON);
        final List<Thread> seen = new ArrayList<Thread>();
        ThreadFactoryListener listener = new ThreadFactoryListener() {
            public void threadCreated(Thread thread) {
                seen.add(thread);
                // The priority change is still seen on the returned thread, so the listener gets
                // the same thread the factory hands out.
                thread.setPriority(Thread.MIN_PRIORITY);
            }
        };
        factory.addThreadFactoryListener(listener);
        // A Thread is passed only as the task to run; it is never started itself.
        Thread first = factory.newThread(new Thread());
        // The second thread is created after removal, so the listener records exactly one thread.
        factory.removeThreadFactoryListener(listener);
        Thread second = factory.newThread(new Thread());
        assertEquals("worker-0", first.getName());
        assertEquals("worker-1", second.getName());
        assertTrue(first.isDaemon());
        assertEquals(Thread.MIN_PRIORITY, first.getPriority());
        assertEquals("worker", first.getThreadGroup().getName());
        assertEquals(1, seen.size());
    }
}
