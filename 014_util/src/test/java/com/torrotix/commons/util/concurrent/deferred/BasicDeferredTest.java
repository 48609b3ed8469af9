/*
 * Checks the callbacks of BasicDeferred. listen chains then, fail and always actions that append
 * to calls, and each test attaches them once before the outcome and once after. The tests resolve,
 * reject and cancel a deferred and compare the recorded calls, including their order.
 */
package com.torrotix.commons.util.concurrent.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BasicDeferredTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list; the
     * second test clears it between its two cases.
     */
    private final List<String> calls = new ArrayList<String>();

    private void listen(Deferred<String> deferred) {
        // Each chained call accepts the next action, so a single chain registers all three.
        deferred.then(new Resolved<String>() {
            public void run(String value) {
                calls.add("then " + value);
            }
        }).fail(new Rejected() {
            public void run(Throwable cause) {
                calls.add("fail " + cause.getMessage());
            }
        }).always(new Runnable() {
            public void run() {
                calls.add("always");
            }
        });
    }

    /** Actions wait for the outcome; the first outcome wins; late actions run at once. */
    @Test
    public void resolveRunsThenAndAlways() {
        BasicDeferred<String> deferred = new BasicDeferred<String>();
        listen(deferred);
        assertTrue(deferred.resolve("v"));
        // Once resolved, a reject is refused and runs no fail action.
        assertFalse(deferred.reject(new Exception("late")));
        listen(deferred);
        assertTrue(deferred.isResolved());
        // Each listen contributes "then v, always": the first when resolve runs them, the second
        // at once on attaching.
        assertEquals("[then v, always, then v, always]", calls.toString());
    }

    @Test
    public void rejectRunsFailAndAlwaysAndCancelRunsNothing() {
        BasicDeferred<String> rejected = new BasicDeferred<String>();
        listen(rejected);
        assertTrue(rejected.reject(new Exception("e")));
        listen(rejected);
        assertEquals("[fail e, always, fail e, always]", calls.toString());

        calls.clear();
        BasicDeferred<String> cancelled = new BasicDeferred<String>();
        listen(cancelled);
        // A cancelled deferred refuses a later resolve and runs none of the actions, whether they
        // were attached before or after, so calls stays empty.
        assertTrue(cancelled.cancel(true));
        assertFalse(cancelled.resolve("v"));
        listen(cancelled);
        assertTrue(cancelled.isCancelled());
        assertEquals("[]", calls.toString());
    }
}
