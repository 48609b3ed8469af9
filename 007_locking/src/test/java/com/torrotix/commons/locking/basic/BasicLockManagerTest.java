/*
 * Drives a BasicLockManager backed by RuntimeLockPersistenceManager through blocking, timed and
 * callback-based acquisition. It covers shared and exclusive holds, queries, partial and full
 * release, abort, shutdown, composite requests, priority, timeouts, inactive resources and a race
 * between a processing pass and the wait. Each test gets a freshly started manager that stop()
 * shuts down, and each has a time limit, so a lost wake-up fails the test instead of hanging it.
 * Resources a and b share the printer type. Resource a takes a holder count and the others do not.
 */
package com.torrotix.commons.locking.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.locking.CompositeResourceRequest;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockAcquisitionException;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.commons.locking.SimpleResourceRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BasicLockManagerTest {

    private static final ResourceType PRINTER = new ResourceType("printer");

    /**
     * Up to two shared locks may hold a at once, which lets alice and bob share it.
     */
    private final BasicResource a = new BasicResource("a", PRINTER, 2);
    private final BasicResource b = new BasicResource("b", PRINTER);
    private final BasicResource c = new BasicResource("c", new ResourceType("disk"));
    /**
     * All three acquirers have priority 0. They are distinct objects, so their holders are not
     * equal.
     */
    private final LockAcquirer alice = new Acquirer(0);
    private final LockAcquirer bob = new Acquirer(0);
    private final LockAcquirer carol = new Acquirer(0);

    private BasicLockManager manager;

    @Before
    public void start() {
        manager = new BasicLockManager(new RuntimeLockPersistenceManager());
        manager.start();
    }

    @After
    public void stop() {
        manager.shutdown();
    }

    /** Acquire, a timed try that times out, the queries, release of one resource, then all. */
    @Test(timeout = 10000)
    public void acquireTimedTryQueriesAndRelease() throws Exception {
        // -1 asks for all listed resources and true makes them exclusive, so the lock holds a and
        // c in request order.
        Lock lock = manager.acquireLock(alice, new SimpleResourceRequest(Arrays.asList(a, c), -1, true));
        assertEquals(Arrays.asList(a, c), lock.getResources());
        assertTrue(lock.isExclusive(a));

        long start = System.currentTimeMillis();
        // a is held exclusively, so bob's timed try returns null after about 300 ms. The bounds
        // allow for scheduler slack.
        assertNull(manager.tryAcquireLock(bob, new SimpleResourceRequest(a), 300L));
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 250 && waited < 3000);

        assertEquals(Collections.singletonList(lock), manager.getAllLocks());
        assertEquals(Collections.singletonList(lock), manager.getAllLocksForResource(c));
        // Lookup by type relies on ResourceType equality by name, so a new instance named printer
        // finds the lock on a.
        assertEquals(Collections.singletonList(lock), manager.getAllLocksForResourceType(new ResourceType("printer")));
        assertEquals(Collections.singletonList(lock), manager.getAllLocksForLockAcquirer(alice));
        // A fresh LockHolder for alice equals the stored one because holders compare by acquirer.
        assertEquals(Collections.singletonList(new LockHolder(null, alice)), manager.getAllLockHolders());
        assertEquals(Collections.singletonList(lock), manager.getAllLocksForLockHolder(new LockHolder(null, alice)));
        assertTrue(manager.getAllLocksForResource(b).isEmpty());
        // An exclusive hold counts as Integer.MAX_VALUE locks, so a is not available even for a
        // shared lock.
        assertEquals(Integer.MAX_VALUE, manager.getNumberOfLocksOnResource(a));
        assertFalse(manager.isAvailable(a, false));
        assertTrue(manager.isResourceAcquired(alice, c));
        assertFalse(manager.isResourceAcquired(bob, c));

        // Releasing a alone drops it from alice's lock, so bob can take a shared while alice keeps
        // c.
        lock.release(a);
        Lock shared = manager.tryAcquireLock(bob, new SimpleResourceRequest(a, true), 5000L);
        assertEquals(Collections.singletonList(a), shared.getResources());
        assertEquals(Collections.singletonList(c), lock.getResources());
        assertTrue(manager.isResourceAcquired(alice, c));

        // A full release frees c and leaves alice with no locks.
        lock.release();
        assertNotNull(manager.tryAcquireLock(bob, new SimpleResourceRequest(c, true), 5000L));
        assertTrue(manager.getAllLocksForLockAcquirer(alice).isEmpty());
    }

    /** Exclusive against shared, an asynchronous acquire and its abort, shutdown. */
    @Test(timeout = 10000)
    public void sharedExclusiveAsyncAbortAndShutdown() throws Exception {
        // These two shared locks fill a's two holder places.
        Lock first = manager.acquireLock(alice, new SimpleResourceRequest(a));
        Lock second = manager.acquireLock(bob, new SimpleResourceRequest(a));
        assertEquals(2, manager.getNumberOfLocksOnResource(a));

        // acquireLock with a callback does not block the test thread; results arrive on the
        // callback.
        BlockingLockCallback exclusive = new BlockingLockCallback(alice);
        manager.acquireLock(exclusive, new SimpleResourceRequest(b, true));
        BlockingLockCallback waiting = new BlockingLockCallback(carol);
        // carol's exclusive request on a has to wait while the two shared locks hold it.
        manager.acquireLock(waiting, new SimpleResourceRequest(a, true));
        exclusive.waitForEvent();
        assertTrue(exclusive.isAcquired());
        // The grant on b does not end the queued request on a.
        assertFalse(waiting.isEnded());

        // Aborting carol ends her queued request, and the callback reports it as aborted.
        manager.abortAcquirerWaitingForLocks(carol);
        assertTrue(waiting.isAborted());

        first.release();
        second.release();
        // With both shared locks gone, bob's exclusive request on a is granted.
        assertTrue(manager.acquireLock(bob, new SimpleResourceRequest(a, true)).isExclusive(a));

        // bob now holds a exclusively, so carol's blocking acquire queues. An abort makes it throw
        // LockAcquisitionException, and a shutdown makes it throw InterruptedException.
        assertTrue(blockedAcquireEndedBy(() -> manager.abortAcquirerWaitingForLocks(carol))
                instanceof LockAcquisitionException);
        assertTrue(blockedAcquireEndedBy(manager::shutdown) instanceof InterruptedException);
    }

    /** A blocking wait on a callback, bounded and unbounded. */
    @Test(timeout = 10000)
    public void blockingLockCallback() throws Exception {
        Lock held = manager.acquireLock(alice, new SimpleResourceRequest(b));
        BlockingLockCallback callback = new BlockingLockCallback(bob);
        // bob's timed request on b does not end while alice holds b.
        manager.tryAcquireLock(callback, new SimpleResourceRequest(b), 5000L);
        // The 100 ms wait only shows that nothing has happened yet; the request's own 5 s limit is
        // still running.
        callback.waitForEvent(100);
        assertFalse(callback.isEnded());

        held.release();
        // The release lets bob in well before his 5 s limit, so the request ends acquired, not
        // timed out.
        callback.waitForEvent();
        assertTrue(callback.isEnded() && callback.isAcquired() && !callback.isTimedOut());
        assertEquals(Collections.singletonList(b), callback.getLock().getResources());
    }

    /** Requests for all (-1), picks that do not repeat, and priority. */
    @Test(timeout = 10000)
    public void requestRules() throws Exception {
        Lock held = manager.acquireLock(bob, new SimpleResourceRequest(c));
        // -1 makes the composite need both b and c. While bob holds c, the 200 ms try returns
        // null.
        CompositeResourceRequest<SimpleResourceRequest> both = new CompositeResourceRequest<SimpleResourceRequest>(
                Arrays.asList(new SimpleResourceRequest(b), new SimpleResourceRequest(c)), -1);
        assertNull(manager.tryAcquireLock(alice, both, 200L));
        held.release();
        // Once c is free, the same composite yields one lock on b and c, in that order.
        Lock all = manager.acquireLock(alice, both);
        assertEquals(Arrays.asList(b, c), all.getResources());
        all.release();

        Lock shared = manager.acquireLock(bob, new SimpleResourceRequest(a));
        // bob already holds a shared, and his second lock shares a too, since a allows two
        // holders. The 2 asks for both listed resources.
        Lock more = manager.acquireLock(bob, new SimpleResourceRequest(Arrays.asList(a, c), 2));
        assertEquals(Arrays.asList(a, c), more.getResources());
        shared.release();
        more.release();

        SimpleResourceRequest oneOfBC = new SimpleResourceRequest(Arrays.asList(b, c), true);
        // Two copies of the same pick yield b and c, because a resource chosen for one sub-request
        // is not chosen again.
        Lock two = manager.acquireLock(alice,
                new CompositeResourceRequest<SimpleResourceRequest>(Arrays.asList(oneOfBC, oneOfBC), 2, true));
        assertEquals(Arrays.asList(b, c), two.getResources());

        BlockingLockCallback low = new BlockingLockCallback(new Acquirer(1));
        BlockingLockCallback high = new BlockingLockCallback(new Acquirer(9));
        // low queues first, but when b is freed the priority 9 request is served.
        manager.acquireLock(low, new SimpleResourceRequest(b));
        manager.acquireLock(high, new SimpleResourceRequest(b));
        two.release();
        high.waitForEvent();
        // low is still waiting 200 ms later, because high now holds b.
        low.waitForEvent(200);
        assertFalse(low.isEnded());
    }

    /** Timed requests that expire in the same millisecond all time out; an inactive resource ends a request. */
    @Test(timeout = 10000)
    public void timeOutsAndInactive() throws Exception {
        manager.acquireLock(alice, new SimpleResourceRequest(b));
        List<BlockingLockCallback> callbacks = new ArrayList<BlockingLockCallback>();
        // Ten quick requests with a 50 ms limit have deadlines close together, often in one
        // millisecond. Every callback must still report a timeout.
        for (int i = 0; i < 10; i++) {
            BlockingLockCallback callback = new BlockingLockCallback(bob);
            manager.tryAcquireLock(callback, new SimpleResourceRequest(b), 50L);
            callbacks.add(callback);
        }
        for (BlockingLockCallback callback : callbacks) {
            callback.waitForEvent(3000);
            assertTrue(callback.isTimedOut());
        }

        // The anonymous subclass makes this one resource permanently inactive.
        Resource off = new BasicResource("off", PRINTER) {
            @Override
            public boolean isActive() {
                return false;
            }
        };
        BlockingLockCallback inactive = new BlockingLockCallback(bob);
        // The request needs both off and a; off being inactive ends it with isInactive.
        manager.acquireLock(inactive, new SimpleResourceRequest(Arrays.asList(off, a), -1));
        inactive.waitForEvent();
        assertTrue(inactive.isInactive());
    }

    /** A notice of new resources or a shutdown that comes between a pass and the wait is not lost. */
    @Test(timeout = 10000)
    public void wakeUpBetweenAPassAndTheWait() throws Exception {
        final AtomicInteger holders = new AtomicInteger(1);
        final AtomicReference<Runnable> afterPass = new AtomicReference<Runnable>();
        // growing reads its holder limit from holders, so the test can raise the limit from 1 to 2
        // on the same resource.
        BasicResource growing = new BasicResource("growing", PRINTER) {
            @Override
            public int getMaxLockHolders() {
                return holders.get();
            }
        };
        // The manager from start() is replaced by one that runs a one-off hook after each
        // processing pass, the window this test targets.
        manager.shutdown();
        manager = new BasicLockManager(new RuntimeLockPersistenceManager()) {
            @Override
            protected void processAcquisitionRequests() {
                super.processAcquisitionRequests();
                // getAndSet(null) runs each hook only once, on the first pass after it was set.
                Runnable then = afterPass.getAndSet(null);
                if (then != null) {
                    then.run();
                }
            }
        };
        manager.start();
        manager.acquireLock(alice, new SimpleResourceRequest(growing));
        // carol's lock on c exists only so that releasing it triggers a pass later.
        Lock other = manager.acquireLock(carol, new SimpleResourceRequest(c));
        BlockingLockCallback waiting = new BlockingLockCallback(bob);
        manager.acquireLock(waiting, new SimpleResourceRequest(growing));
        // bob waits because alice fills growing's single place.
        waiting.waitForEvent(200);
        assertFalse(waiting.isEnded());

        afterPass.set(() -> {
            holders.set(2);
            manager.notifyNewResourcesAvailable();
        });
        // Releasing c starts a pass that still sees one place. The hook then raises the limit and
        // notifies, and bob must be served even though the notice came before the manager waits
        // again.
        other.release();
        waiting.waitForEvent(3000);
        assertTrue(waiting.isAcquired());

        final AtomicReference<Thread> acquisition = new AtomicReference<Thread>();
        afterPass.set(() -> {
            acquisition.set(Thread.currentThread());
            manager.shutdown();
        });
        // Releasing bob's lock triggers a pass whose hook records the processing thread and calls
        // shutdown from it.
        waiting.getLock().release();
        while (acquisition.get() == null) {
            Thread.sleep(5);
        }
        // If that thread had gone back to waiting after the shutdown, it would still be alive
        // after this join.
        acquisition.get().join(3000);
        assertFalse(acquisition.get().isAlive());
    }

    /** What a blocking acquire of a by carol throws once it is queued and ender has run. */
    private Throwable blockedAcquireEndedBy(Runnable ender) throws Exception {
        // A single-thread executor hosts carol's blocking acquire so the test thread stays free to
        // run ender.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Lock> blocked = executor.submit(() -> manager.acquireLock(carol, new SimpleResourceRequest(a)));
            // Polling the queue size ensures the request is queued before ender runs.
            while (queued() == 0) {
                Thread.sleep(5);
            }
            ender.run();
            // A returned lock reaches the AssertionError below, and a hang past 5 s throws
            // TimeoutException, which also fails the test.
            blocked.get(5, TimeUnit.SECONDS);
            throw new AssertionError("acquired");
        }
        catch (ExecutionException e) {
            return e.getCause();
        }
        finally {
            // shutdownNow interrupts the worker if it is still blocked.
            executor.shutdownNow();
        }
    }

    private int queued() {
        // Synchronizing on the queue gives a consistent size when it is read from the test thread.
        synchronized (manager.getAcquireQueue()) {
            return manager.getAcquireQueue().size();
        }
    }

    /**
     * Acquirer keeps Object identity equality, so each instance is its own acquirer and holder.
     */
    private static class Acquirer implements LockAcquirer {
        private final int priority;

        Acquirer(int priority) {
            this.priority = priority;
        }

        public int getAcquirePriority() {
            return priority;
        }
    }
}
