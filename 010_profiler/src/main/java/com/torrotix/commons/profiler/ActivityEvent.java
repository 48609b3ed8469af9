/*
 * Records one timestamped START or STOP transition of an Activity, with the time read from the
 * system clock when the event is built.
 */
package com.torrotix.commons.profiler;

public class ActivityEvent {
    private final Activity activity;
    private final Type type;
    private final Long time;

    public static enum Type {
        START,
        STOP
    }

    ActivityEvent(Activity activity, Type type) {
        this.activity = activity;
        this.type = type;
        // Read separately from the Activity's own clock readings, so an event time can differ
        // slightly from the matching start or stop.
        this.time = System.currentTimeMillis();
    }

    /**
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the time
     */
    public Long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Event: " + type + " for activity '" + activity.getName() + "' at " + time;
    }
}
