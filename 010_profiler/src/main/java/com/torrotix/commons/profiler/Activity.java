package com.torrotix.commons.profiler;

/**
 * A timed span recorded by Profiler. The start time is taken at construction, and the stop time
 * can be set only once.
 */
public class Activity {
    private final String name;
    private final String callingClassName;
    private final String callingMethodName;
    private final Long start;
    private Long stop;

    Activity(String name, String callingClassName, String callingMethodName) {
        this.name = name;
        this.callingClassName = callingClassName;
        this.callingMethodName = callingMethodName;
        start = System.currentTimeMillis();
    }

    /**
     * Only the first call records a stop time. Any later call throws, so a stopped activity cannot
     * be stopped again.
     */
    void stop() throws ProfilerException {
        if (stop != null) {
            throw new ProfilerException("Activity '" + getName() + "' is not active");
        }

        stop = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    /**
     * @return the duration in milliseconds.
     * @throws ProfilerException if the activity is still active
     */
    public long getDuration() throws ProfilerException {
        if (stop == null) {
            throw new ProfilerException("Activity '" + getName() + "' is still active");
        }

        // Wall-clock milliseconds: start 1000 and stop 1250 gives 250.
        return stop - start;
    }

    /**
     * @return the start time in milliseconds.
     */
    public long getStart() {
        return start;
    }

    /**
     * @return the stop time in milliseconds, or null while the activity is active.
     */
    public Long getStop() {
        return stop;
    }

    /**
     * @return the calling class name
     */
    public String getCallingClassName() {
        return callingClassName;
    }

    /**
     * @return the calling method name
     */
    public String getCallingMethodName() {
        return callingMethodName;
    }

    @Override
    public String toString() {
        String result = "Activity: '" + name + "' started at " + start;
        // The stop part is appended only once stopped, so getDuration cannot throw here.
        if (stop != null) {
            result += " stoped at " + stop + " (" + getDuration() + " ms)";
        }

        return result;
    }
}
