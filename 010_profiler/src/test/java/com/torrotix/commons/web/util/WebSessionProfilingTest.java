/*
 * Checks the profiler against a simulated servlet request whose session the profiled activities
 * are kept under. Only load and render, started and stopped between beginProfilingCurrent and
 * finishProfilingCurrent, are expected in the record; "before", "ajax poll" and "after" are
 * started too but must not appear. The whole record is reduced to one string and compared at once.
 * A second test starts activities from four threads and expects every returned name to be
 * distinct.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.commons.profiler.Activity;
import com.torrotix.commons.profiler.ActivityEvent;
import com.torrotix.commons.profiler.Profiler;
import com.torrotix.commons.profiler.ProfilerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Profiler ignores calls from classes whose name holds "profiler", so this test calls it from
 * outside that package, as a user's page does.
 */
public class WebSessionProfilingTest {

    /**
     * Drops everything up to and including the first ": " of the name; with no such marker,
     * indexOf gives -1 and the substring starts at index 1.
     */
    private static String baseName(Activity activity) {
        return activity.getName().substring(activity.getName().indexOf(": ") + 2);
    }

    @Test
    public void profilesTheActivitiesOfAWebSession() throws Exception {
        final Profiler profiler = Profiler.getInstance();
        ServletRunner runner = new ServletRunner(new ServletRunner.Body() {
            public Object run(HttpServletRequest request) throws Exception {
                HttpSession session = request.getSession();
                CurrentSessionHelper helper = new CurrentSessionHelper(session);
                try {
                    profiler.startActivity("before");
                    profiler.beginProfilingCurrent();
                    String load = profiler.startActivity("load");
                    // Read while load is still running, so its stop is null, which the record
                    // later shows as "stop null".
                    Long activeStop = profiler.getActivities(session).get(0).getStop();
                    String render = profiler.startActivity("render");
                    profiler.startActivity("ajax poll");
                    // Stopped in reverse order of starting, which gives the events START load,
                    // START render, STOP render, STOP load.
                    profiler.stopActivity(render);
                    profiler.stopActivity(load);
                    String twice = "stopped once";
                    try {
                        profiler.stopActivity(load);
                    }
                    catch (ProfilerException e) {
                        twice = e.getMessage();
                    }
                    profiler.finishProfilingCurrent();
                    profiler.startActivity("after");
                    List<String> record = new ArrayList<String>();
                    for (ActivityEvent event : profiler.getEvents(session)) {
                        record.add(event.getType() + " " + baseName(event.getActivity()));
                    }
                    for (Activity activity : profiler.getActivities(session)) {
                        // getClass() here is the anonymous Body, so the check expects the activity
                        // to record that class and its run method as the caller.
                        record.add(baseName(activity) + " " + (activity.getDuration() >= 0) + " "
                            + activity.toString().contains(" ms)") + " " + activity.getCallingMethodName()
                            + " " + getClass().getName().equals(activity.getCallingClassName()));
                    }
                    record.add(twice.replace(load, "load"));
                    record.add("stop " + activeStop);
                    // After resetCurrent the session is expected to have no activity list at all,
                    // printed as "null".
                    profiler.resetCurrent();
                    record.add(String.valueOf(profiler.getActivities(session)));
                    return record.toString();
                }
                finally {
                    helper.close();
                }
            }
        });
        try {
            assertEquals("[START load, START render, STOP render, STOP load, load true true run true, "
                + "render true true run true, Activity 'load' is not active, stop null, null]", runner.get(null));
        }
        finally {
            // Stops the runner even when the assertion fails.
            runner.stop();
        }
        // With no request in progress, starting an activity must not throw, and a null session
        // yields null.
        profiler.startActivity("without a session");
        assertNull(profiler.getActivities(null));
    }

    @Test
    public void numbersEachActivityOnceAcrossThreads() throws Exception {
        final Profiler profiler = Profiler.getInstance();
        // A concurrent set, since four threads add to it at once.
        final Set<String> names = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    for (int j = 0; j < 50000; j++) {
                        names.add(profiler.startActivity("page"));
                    }
                }
            };
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 threads times 50000 calls give 200000 names, so no name may be handed out twice under
        // contention.
        assertEquals(200000, names.size());
    }
}
