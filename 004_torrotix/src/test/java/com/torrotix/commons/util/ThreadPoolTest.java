/*
 * Checks that ThreadPool refuses work before start, keeps running tasks after one throws, names
 * its workers with the "pool-" prefix, and shuts down.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

    @Test
    public void runsRunnablesOnPooledWorkers() throws Exception {
        ThreadPool pool = new ThreadPool("pool", 1, 2, 60, 60);
        try {
            // Running a task before start throws IllegalStateException.
            pool.run(new Thread());
            fail();
        }
        catch (IllegalStateException e) {
            // not started
        }
        pool.start();
        // Four counts: one for the failing task and one for each of the three naming tasks.
        final CountDownLatch done = new CountDownLatch(4);
        final Set<String> names = new ConcurrentSkipListSet<String>();
        pool.run(new Runnable() {
            public void run() {
                done.countDown();
                // The throw comes after the count down. The other three tasks still finishing
                // shows the pool survives a task that throws.
                throw new IllegalStateException("worker fails");
            }
        });
        for (int i = 0; i < 3; i++) {
            pool.run(new Runnable() {
                public void run() {
                    names.add(Thread.currentThread().getName());
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        for (String name : names) {
            assertTrue(name, name.startsWith("pool-"));
        }
        // No more than 2 pooled objects exist after the tasks have run.
        assertTrue(pool.getObjectCount() <= 2);
        pool.shutdown();
        assertTrue(pool.isShutdown());
    }
}
