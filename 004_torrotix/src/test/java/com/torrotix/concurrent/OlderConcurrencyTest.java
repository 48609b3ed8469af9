/*
 * Checks ActionCountDownLatch, NamedThreadFactory and ServiceThread: an action that runs once at
 * zero, numbered thread names, and a service thread that needs a shutdown latch and starts only
 * once.
 */
package com.torrotix.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class OlderConcurrencyTest {

    @Test
    public void latchFactoryAndServiceThread() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // The action runs once, when the count reaches zero. A third countDown does not run it
        // again.
        ActionCountDownLatch latch = new ActionCountDownLatch(2, new Runnable() {
            public void run() {
                runs.incrementAndGet();
            }
        });
        latch.countDown();
        assertEquals(0, runs.get());
        latch.countDown();
        latch.countDown();
        assertEquals(1, runs.get());

        NamedThreadFactory factory = new NamedThreadFactory("old", NamedThreadFactory.ThreadMode.NON_DAEMON);
        Thread thread = factory.newThread(new Thread());
        // Names get the prefix plus a counter starting at 0, and NON_DAEMON threads are not
        // daemons.
        assertEquals("old-0", thread.getName());
        assertEquals(false, thread.isDaemon());

        ServiceThread second = new ServiceThread("svc") {
            protected void call() throws Exception {
                sleepFor(60000);
            }
        };
        try {
            // Starting without a shutdown latch throws IllegalStateException.
            second.start();
            fail();
        }
        catch (IllegalStateException e) {
            // no shutdown latch
        }
        second = new ServiceThread("svc2") {
            protected void call() throws Exception {
                sleepFor(60000);
            }
        };
        CountDownLatch shutdown = new CountDownLatch(1);
        second.setShutdownLatch(shutdown);
        second.start();
        assertTrue(second.isStarted());
        // Interrupting ends the long sleep, and the thread then counts the shutdown latch down.
        second.interrupt();
        assertTrue(shutdown.await(10, TimeUnit.SECONDS));
        try {
            // A ServiceThread that has already started cannot be started again.
            second.start();
            fail();
        }
        catch (IllegalStateException e) {
            // started once
        }
    }
}
