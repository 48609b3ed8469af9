/*
 * Drives a Service subclass through start and stop. Worker acquires a thread that sleeps until
 * interrupted, beginStop interrupts it, and that thread then calls completeStop; releases are
 * counted. The tests check that a second start is refused, that the latch counts down and
 * resources are released once, and that a failing acquire still releases and rethrows.
 */
package com.torrotix.commons.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ServiceTest {

    /**
     * When failure is set, acquireResources throws it, which makes start fail before any thread
     * exists.
     */
    private static class Worker extends Service {
        final Exception failure;
        /**
         * Volatile because the fields are written by one thread and read by others, such as the
         * stopping thread and the test.
         */
        volatile Thread thread;
        volatile int released;

        Worker(CountDownLatch latch, Exception failure) {
            super(latch);
            this.failure = failure;
        }

        protected void acquireResources() throws Exception {
            if (failure != null) {
                throw failure;
            }
            thread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(60000);
                    }
                    catch (InterruptedException e) {
                        // Interruption is the only way out of the sleep; the test expects this
                        // call to release resources and count the latch down.
                        completeStop();
                    }
                }
            };
            thread.start();
        }

        protected void beginStop() {
            interrupt(thread);
        }

        protected void releaseResources() {
            released++;
        }

        protected Logger getLogger() {
            return Logger.getLogger(Worker.class);
        }
    }

    @Test
    public void startsAndStopsOnce() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Worker worker = new Worker(latch, null);
        worker.start();
        try {
            // A second start on a started service throws IllegalStateException.
            worker.start();
            fail();
        }
        catch (IllegalStateException e) {
            // started once
        }
        worker.stop();
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // A further completeStop leaves the release count at 1, so resources are released only
        // once.
        worker.completeStop();
        assertEquals(1, worker.released);
    }

    @Test
    public void failedStartReleasesAndRethrows() {
        CountDownLatch latch = new CountDownLatch(1);
        Exception failure = new java.io.IOException("no resource");
        Worker worker = new Worker(latch, failure);
        try {
            worker.start();
            fail();
        }
        catch (Throwable t) {
            // The very exception instance from acquireResources comes back, not a wrapper, even
            // though it is checked.
            assertSame(failure, t);
        }
        // A failed start still counts the latch down and releases resources once.
        assertEquals(0, latch.getCount());
        assertEquals(1, worker.released);
    }
}
