/*
 * Checks that a FileObserverThread raises a too-short sleep interval to its minimum, runs as a
 * daemon, and calls its observer repeatedly.
 */
package com.torrotix.commons.fileutils.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FileObserverThreadTest {

    @Test
    public void runsTheObserverEachIntervalOfAtLeastASecond() throws Exception {
        // Counting two runs makes the elapsed-time check span at least one sleep between runs.
        final CountDownLatch runs = new CountDownLatch(2);
        FileObserverThread thread = new FileObserverThread(new FileObserver() {
            public void run() {
                runs.countDown();
            }
        }, 10);
        // The requested 10 is replaced by the minimum interval.
        assertEquals(FileObserverThread.MINIMUM_SLEEP_INTERVAL, thread.getSleepInterval());
        assertTrue(thread.isDaemon());

        long start = System.nanoTime();
        thread.start();
        // await returns false after 10 s, failing the test instead of hanging.
        assertTrue(runs.await(10, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
    }
}
