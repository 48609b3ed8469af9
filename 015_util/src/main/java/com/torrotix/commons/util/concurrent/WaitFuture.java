package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Waits for a task whose result is of no interest, only its completion or failure.
 */
public class WaitFuture {

    private final Future<?> future;

    public WaitFuture(Future<?> future) {
        this.future = future;
    }

    /**
     * Blocks until the task is done.
     *
     * @throws ExecutionException holding the task's failure.
     */
    public void await() throws InterruptedException, ExecutionException {
        future.get();
    }
}
