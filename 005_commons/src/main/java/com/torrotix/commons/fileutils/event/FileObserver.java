package com.torrotix.commons.fileutils.event;

/**
 * An observer of files, run by a {@link FileObserverThread} once each sleep interval.
 */
public interface FileObserver {

    /**
     * Observes the files once.
     */
    void run();
}
