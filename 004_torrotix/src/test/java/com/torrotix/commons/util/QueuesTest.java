/*
 * Checks the removal order of FifoQueue and PriorityQueue, and that a BlockingQueue's waiting
 * remove returns null once the queue is shut down.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class QueuesTest {

    @Test
    public void removesInQueueOrder() throws Exception {
        FifoQueue fifo = new FifoQueue();
        fifo.addAll(Arrays.asList("a", "b"));
        assertEquals("a", fifo.remove());
        assertEquals("b", fifo.remove());
        // An empty FifoQueue returns null instead of throwing.
        assertNull(fifo.remove());

        // With a reversed comparator the largest element comes out first: 9, then the newly added
        // 7, leaving 2 and 5.
        PriorityQueue priority = new PriorityQueue(Collections.reverseOrder());
        priority.addAll(Arrays.asList(2, 9, 5));
        assertEquals(9, priority.remove());
        priority.add(7);
        assertEquals(7, priority.remove());
        assertEquals(2, priority.size());

        @SuppressWarnings("unchecked")
        final BlockingQueue<String> blocking = new BlockingQueue<String>(new FifoQueue());
        // Starts as "none", so a null here proves the second remove returned null.
        final AtomicReference<Object> second = new AtomicReference<Object>("none");
        final java.util.concurrent.SynchronousQueue<Object> first = new java.util.concurrent.SynchronousQueue<Object>();
        Thread taker = new Thread() {
            public void run() {
                try {
                    first.put(blocking.remove());
                }
                catch (InterruptedException e) {
                    return;
                }
                second.set(blocking.remove());
            }
        };
        taker.start();
        // Lets the taker wait in remove before the element arrives.
        Thread.sleep(50);
        blocking.add("x");
        assertEquals("x", first.take());
        // Shutdown releases the taker's second remove, which then returns null.
        blocking.shutdown();
        taker.join(10000);
        assertNull(second.get());
    }
}
