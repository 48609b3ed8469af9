package com.torrotix.commons.fileutils.event;

/**
 * <code>FileObserverThread</code> runs the <code>FileObserver</code> in a separate thread.
 */
public class FileObserverThread
    extends Thread {

    // The smallest acceptable sleep interval, in milliseconds.
    public static final long MINIMUM_SLEEP_INTERVAL = 1000;

    //
    // The default sleep interval, in milliseconds.
    //
    public static final long DEFAULT_SLEEP_INTERVAL = 30000;

    //**********************************************************************************************
    // Instance
    //**********************************************************************************************

    // The file observer.
    private FileObserver  observer;
    // The thread's sleep interval.
    private long          sleepInterval = DEFAULT_SLEEP_INTERVAL;

    //**********************************************************************************************
    // Constructor
    //**********************************************************************************************

    /**
     * Constructor
     * @param observer
     */
    public FileObserverThread(FileObserver observer) {
        this(observer, DEFAULT_SLEEP_INTERVAL);
    }

    /**
     * Constructor
     */
    public FileObserverThread(FileObserver observer, long sleepInterval) {
        super();
        this.observer = observer;
        // Values below MINIMUM_SLEEP_INTERVAL are raised to it, so 0 or a negative interval
        // becomes 1000 ms.
        setSleepInterval(sleepInterval);
        // A daemon thread does not keep the JVM alive, so the endless loop in run() never blocks
        // shutdown.
        setDaemon(true);
    }

    //**********************************************************************************************
    // Accessor
    //**********************************************************************************************

    /**
     * Gets the sleep interval, in milliseconds.
     * @return  The sleep interval.
     */
    public long getSleepInterval() {
        return sleepInterval;
    }

    /**
     * Sets the thread's sleep interval, in milliseconds.
     * @param millis The sleep interval, in milliseconds.
     */
    public void setSleepInterval(long millis) {
        // Clamp rather than reject. For example, 500 becomes 1000, while 30000 is kept as is.
        if (millis < MINIMUM_SLEEP_INTERVAL) {
            sleepInterval = MINIMUM_SLEEP_INTERVAL;
        }
        else {
            sleepInterval = millis;
        }
    }

    //**********************************************************************************************
    // Runnable Methods
    //**********************************************************************************************

    /**
     * Execute <code>run()</code> on <code>FileObserver</code> at an interval designated by
     * the FileObserverThread's <code>sleepInterval</code>.
     */
    public void run() {
        // The loop has no exit condition. The observer runs once at start, before the first sleep.
        while (true) {
            observer.run();

            try {
                // The interval is read on every pass, so a later setSleepInterval call takes
                // effect after the current sleep. An interrupt only ends the current sleep early.
                sleep(sleepInterval);
            }
            catch (InterruptedException ie) {
            }
        }
    }
}
