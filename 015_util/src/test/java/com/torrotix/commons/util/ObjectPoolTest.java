/*
 * Checks an ObjectPool subclass that hands out StringBuilders, records each object it expires, and
 * treats only an empty builder as valid. The single test goes through the pool's life cycle in
 * order: check-out up to the size limit, reuse of a returned object, replacement of an invalid
 * one, refusal of a foreign object, shrinking back over time, and shutdown, after which a returned
 * object is expired and check-out fails.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ObjectPoolTest {

    private static class Pool extends ObjectPool {
        final List<Object> expired = new CopyOnWriteArrayList<Object>();

        Pool() {
            // The meaning of these four arguments isn't shown, but the test relies on a limit of
            // two objects, since two check-outs make isAtMaxSize true.
            super(0, 2, 1, 1);
        }

        protected Object getNewInstance() {
            return new StringBuilder();
        }

        protected void expire(Object o) {
            expired.add(o);
        }

        protected boolean isObjectValid(Object o) {
            return ((StringBuilder) o).length() == 0;
        }
    }

    @Test
    public void checksOutChecksInAndExpires() throws Exception {
        Pool pool = new Pool();
        pool.start();
        Object first = pool.checkOut();
        Object second = pool.checkOut();
        assertNotSame(first, second);
        assertTrue(pool.isAtMaxSize());
        pool.checkIn(first);
        assertSame(first, pool.checkOut());
        ((StringBuilder) first).append("broken");
        pool.checkIn(first);
        Object replacement = pool.checkOut();
        assertNotSame(first, replacement);
        assertEquals(1, pool.expired.size());
        try {
            pool.checkIn(new Object());
            fail();
        }
        catch (IllegalArgumentException e) {
            // not the pool's
        }

        pool.checkIn(replacement);
        // Polls up to 100 times at 50 ms, about five seconds, because the pool is expected to
        // shrink to one object on its own time and not during checkIn.
        for (int i = 0; i < 100 && pool.getObjectCount() > 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, pool.getObjectCount());
        assertTrue(pool.expired.contains(replacement));

        pool.shutdown();
        // second was still checked out at shutdown, so returning it now is expected to expire it
        // instead of pooling it.
        pool.checkIn(second);
        assertTrue(pool.expired.contains(second));
        try {
            pool.checkOut();
            fail();
        }
        catch (IllegalStateException e) {
            // shut down
        }
    }
}
