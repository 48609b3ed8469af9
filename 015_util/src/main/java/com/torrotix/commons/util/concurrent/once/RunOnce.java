package com.torrotix.commons.util.concurrent.once;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link Runnable} whose {@link #doRun()} runs at most once, however often and from however
 * many threads {@link #run()} is called.
 */
public abstract class RunOnce implements Runnable {

    private final AtomicBoolean ran = new AtomicBoolean();

    public final void run() {
        if (ran.compareAndSet(false, true)) {
            doRun();
        }
    }

    protected abstract void doRun();
}
