/*
 * Checks, inside request bodies run by ServletRunner, how CurrentSessionHelper ties one session to
 * threads and how TimeZoneUtil picks the client zone. Each body returns what it saw, and the test
 * thread asserts on the value from runner.get. Each test stops the runner in a finally block so
 * that a failed assertion still shuts it down.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class WebSessionTest {

    @Test
    public void currentSessionHelperBindsRequestThreads() throws Exception {
        ServletRunner runner = new ServletRunner(new ServletRunner.Body() {
            public Object run(HttpServletRequest request) throws Exception {
                HttpSession session = request.getSession();
                final CurrentSessionHelper helper = new CurrentSessionHelper(session);
                // Constructing the helper must make it current on this thread at once, with no
                // separate bind call.
                boolean current = CurrentSessionHelper.getCurrent() == helper && helper.getSession() == session;
                boolean refused = false;
                // A second helper for the same session must be refused with WebUtilException.
                try {
                    new CurrentSessionHelper(session);
                }
                catch (WebUtilException e) {
                    refused = true;
                }
                final Object[] seen = new Object[2];
                // The worker first sees no current helper and is bound only after
                // bindCurrentThread, which shows that binding is per thread.
                Thread worker = new Thread() {
                    public void run() {
                        seen[0] = CurrentSessionHelper.hasCurrent();
                        helper.bindCurrentThread();
                        seen[1] = CurrentSessionHelper.getCurrent() == helper;
                    }
                };
                worker.start();
                // Joining before reading seen makes the worker's writes visible to this thread.
                worker.join();
                boolean workerBound = CurrentSessionHelper.getForThread(worker) == helper;
                // Unbinding by session must clear both this thread and the finished worker.
                CurrentSessionHelper.unbindSession(session);
                boolean unbound = !CurrentSessionHelper.hasCurrent() && CurrentSessionHelper.getForThread(worker) == null;
                helper.close();
                return Arrays.asList(current, refused, seen[0], seen[1], workerBound, unbound, helper.isClosed());
            }
        });
        try {
            // Positions match the list built in the body, and only seen[0] is expected false.
            assertEquals(Arrays.asList(true, true, false, true, true, true, true), runner.get(null));
        }
        finally {
            runner.stop();
        }
    }

    @Test
    public void clientTimeZoneComesFromTheCookieThenTheSession() throws Exception {
        ServletRunner runner = new ServletRunner(new ServletRunner.Body() {
            public Object run(HttpServletRequest request) {
                return TimeZoneUtil.getClientTimeZone(request);
            }
        });
        try {
            // An unparsable cookie falls back to the JVM default zone.
            assertEquals(TimeZone.getDefault(), runner.get("timezoneOffsets=bad"));
            TimeZone zone = (TimeZone) runner.get("timezoneOffsets=345_345_345");
            // 345 minutes is 345 * 60 * 1000 = 20,700,000 ms.
            assertEquals(345 * 60 * 1000, zone.getOffset(System.currentTimeMillis()));
            // The same instance comes back without a cookie, so the zone was kept in the session.
            assertSame(zone, runner.get(null));
            // Once stored, the session zone wins over a different but valid cookie.
            assertSame(zone, runner.get("timezoneOffsets=60"));
        }
        finally {
            runner.stop();
        }
    }
}
