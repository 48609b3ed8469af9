/*
 * Checks a ServiceThread whose body sleeps for a minute. start is expected to run prestart before
 * it returns, a second start is refused, and interrupting the sleeping body ends the thread, which
 * then counts down the shutdown latch given to its constructor.
 */
package com.torrotix.commons.util.concurrent;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ServiceThreadTest {

    @Test
    public void runsOnceAndCountsDownOnExit() throws Exception {
        final CountDownLatch prestarted = new CountDownLatch(1);
        CountDownLatch shutdown = new CountDownLatch(1);
        ServiceThread thread = new ServiceThread("svc", shutdown) {
            protected void prestart() {
                prestarted.countDown();
            }

            protected void doRun() throws Exception {
                // Sleeps long enough that the thread can only end through the interrupt below, not
                // by finishing.
                Thread.sleep(60000);
            }

            protected Logger getLogger() {
                return Logger.getLogger(ServiceThreadTest.class);
            }
        };
        thread.start();
        assertTrue(thread.isStarted());
        // This is checked right after start with no waiting, so the test relies on prestart having
        // run by the time start returns.
        assertTrue(prestarted.getCount() == 0);
        try {
            thread.start();
            fail();
        }
        catch (IllegalStateException e) {
            // started once
        }
        thread.interrupt();
        // Waits up to ten seconds; a false result means the interrupt did not end the thread.
        assertTrue(shutdown.await(10, TimeUnit.SECONDS));
    }
}
