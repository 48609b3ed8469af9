/*
 * Times named activities per HTTP session, but only for sessions switched on with
 * beginProfilingCurrent. startActivity numbers the name from a global counter, takes the caller's
 * class and method from the stack, and appends an Activity plus a START event to that session's
 * lists; stopActivity finds the activity by that numbered name, stops it and appends a STOP event.
 * The single shared instance guards all maps with its own lock through synchronized methods.
 * Finishing profiling keeps recorded data, while resetCurrent drops it but leaves profiling on.
 */
package com.torrotix.commons.profiler;

import com.torrotix.commons.web.util.CurrentSessionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Profiler {
    private static Logger logger = Logger.getLogger(Profiler.class);

    private static Profiler instance = new Profiler();

    public static Profiler getInstance() {
        return instance;
    }

    /**
     * Shared by every session and starts at 1, so the first name is "1: x", the next "2: x".
     */
    private int activityCount =1;
    private Set<HttpSession> profiledSessions = new HashSet<HttpSession>();
    private Map<HttpSession, List<Activity>> session2activities = new HashMap<HttpSession, List<Activity>>();
    /**
     * Filled lazily by startActivity, and removed together with the activities map by
     * resetCurrent.
     */
    private Map<HttpSession, List<ActivityEvent>> session2events = new HashMap<HttpSession, List<ActivityEvent>>();

    private Profiler() {
    }

    public synchronized void beginProfilingCurrent() {
        HttpSession session = CurrentSessionHelper.getCurrent().getSession();

        logger.debug("begin profiling session " + session.getId());
        profiledSessions.add(session);
    }

    /**
     * Takes no lock itself; locking happens in the overload it calls.
     */
    public void finishProfilingCurrent() {
        HttpSession session = CurrentSessionHelper.getCurrent().getSession();
        finishProfilingCurrent(session);
    }

    /**
     * A session that is not being profiled is left alone, and its recorded activities stay either
     * way.
     */
    public synchronized void finishProfilingCurrent(HttpSession session) {
        if (isProfiling(session)) {
            logger.debug("finish profiling session " + session.getId());
            profiledSessions.remove(session);
        }
    }

    public synchronized void resetCurrent() {
        HttpSession session = CurrentSessionHelper.getCurrent().getSession();

        logger.debug("reset profiling session " + session.getId());
        session2activities.remove(session);
        session2events.remove(session);
    }

    public synchronized boolean isProfiling(HttpSession session) {
        return profiledSessions.contains(session);
    }

    public synchronized boolean isProfilingCurrent() {
        HttpSession session = CurrentSessionHelper.getCurrent().getSession();
        return profiledSessions.contains(session);
    }

    /**
     * Case-insensitive substring test; for example a caller method named "loadAjaxData" matches
     * "ajax", so its activity is not recorded.
     */
    private boolean isIgnored(String name, String callingClassName, String callingMethodName) {
        return name.toLowerCase().contains("profiler")
                || callingClassName.toLowerCase().contains("profiler")
                || callingMethodName.toLowerCase().contains("profiler")
                || name.toLowerCase().contains("ajax")
                || callingClassName.toLowerCase().contains("ajax")
                || callingMethodName.toLowerCase().contains("ajax");
    }

    /**
     * @param baseName the activity name prior to ensuring uniqueness
     * @return the numbered activity name
     */
    public synchronized String startActivity(final String baseName) throws ProfilerException {
        // The number is taken before any filtering, so ignored or unprofiled calls still advance
        // the counter and leave gaps.
        final String actualName = getCurrentActivityNumber() + ": " + baseName;
        
        // frame 0 is startActivity itself, frame 1 its caller
        StackTraceElement element = new Exception().getStackTrace()[1];
        String callingClassName = element.getClassName();
        String callingMethodName = element.getMethodName();

        // Each early return still gives back the numbered name, so a caller can always pass it to
        // stopActivity, which then finds nothing and returns.
        if (isIgnored(actualName, callingClassName, callingMethodName)) {
            // ignore this request
            return actualName;
        }

        if (!CurrentSessionHelper.hasCurrent()) {
            // nobody is home
            return actualName;
        }

        HttpSession session = CurrentSessionHelper.getCurrent().getSession();

        // wasn't started for this session
        if (!isProfiling(session)) {
            return actualName;
        }

        List<Activity> activities = session2activities.get(session);
        if (activities == null) {
            activities = new ArrayList<Activity>();
            session2activities.put(session, activities);
        }

        // Throws before anything is added, leaving the session's lists unchanged.
        for (Activity activity : activities) {
            if (activity.getName().equals(actualName)) {
                throw new ProfilerException("Activity '" + actualName + "' is already registered");
            }
        }
        
        Activity activity = new Activity(actualName, callingClassName, callingMethodName);
        activities.add(activity);
        logger.debug("started '" + actualName + "' in session " +  session.getId());
        // Created here whenever an activity is added, which stopActivity relies on when it appends
        // a STOP event.
        List<ActivityEvent> events = session2events.get(session);
        if(events == null) {
            events = new ArrayList<ActivityEvent>();
            session2events.put(session, events);
        }
        events.add(new ActivityEvent(activity, ActivityEvent.Type.START));
        return actualName;
    }

    public synchronized void stopActivity(final String name) throws ProfilerException {
        if (!CurrentSessionHelper.hasCurrent()) {
            // no session, so just ignore the call
            return;
        }

        HttpSession session = CurrentSessionHelper.getCurrent().getSession();

        // wasn't started for this session
        if (!isProfiling(session)) {
            return;
        }

        // Null after resetCurrent or before any activity was started in this session.
        List<Activity> activities = session2activities.get(session);
        if (activities == null) {
            // no activities recorded for this session, so ignore the call
            return;
        }

        Activity stoppedActivity = null;
        // Stops the first activity with an equal name; stopping it a second time makes
        // Activity.stop throw, after the debug line but before any STOP event is added.
        for (Activity activity : activities) {
            if (activity.getName().equals(name)) {
                stoppedActivity = activity;
                break;
            }
        }

        if (stoppedActivity != null) {
            logger.debug("stopped '" + name + "' in session " +  session.getId());
            stoppedActivity.stop();
            List<ActivityEvent> events = session2events.get(session);
            events.add(new ActivityEvent(stoppedActivity, ActivityEvent.Type.STOP));
        }
    }

    /**
     * Returns null for a session with no recorded activity, otherwise the list the profiler keeps
     * appending to.
     */
    public synchronized List<Activity> getActivities(HttpSession session) {
        return session2activities.get(session);
    }

    public synchronized List<ActivityEvent> getEvents(HttpSession session) {
        return session2events.get(session);
    }

    /**
     * Post-increment: returns the current value, then advances it.
     */
    private int getCurrentActivityNumber() {
        return activityCount ++;
    }
}
