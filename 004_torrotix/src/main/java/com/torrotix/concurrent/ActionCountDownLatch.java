package com.torrotix.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A latch that runs a <code>Runnable</code> once when its count reaches zero
 * (0).
 */
public class ActionCountDownLatch extends CountDownLatch {
    private final Runnable runnable;
    private final AtomicBoolean executed;
    
    /**
     * Constructs a <code>CountDownLatch</code> initialized with the given
     * count.
     * 
     * @param count the number of times {@link #countDown} must be invoked
     * before threads can pass through <code>await</code>.
     */
    public ActionCountDownLatch(int count) {
        // A count of zero releases await at once, but the runnable still waits for a countDown
        // call.
        super(count);
        
        // initialize this instance state.
        this.runnable = null;
        this.executed = new AtomicBoolean();
    }
    
    /**
     * Constructs a <code>CountDownLatch</code> initialized with the given
     * count and <code>Runnable</code> to latch on.
     * 
     * @param count the number of times {@link #countDown} must be invoked
     * before threads can pass through <code>await</code>.
     * @param runnable the command to run when the latch is decremented to 0.
     */
    public ActionCountDownLatch(int count, Runnable runnable) {
        super(count);
        
        // initialize this instance state.
        this.runnable = runnable;
        this.executed = new AtomicBoolean();
    }
    
    @Override
    public void countDown() {
        // The count drops first, so threads blocked in await are released before the runnable
        // starts and may run alongside it.
        super.countDown();
        
        // execute the runner once the count has reached zero.
        if(getCount() == 0) {
            if(getRunnable() != null) {
                executeRunnerOnce();
            }
        }
    }
    
    /**
     * Returns the {@link Runnable} to execute after the latched is decremented
     * to zero (0) if it was provided at construction.
     * 
     * @return a {@link Runnable}; may be null.
     */
    protected Runnable getRunnable() {
        return runnable;
    }
    
    protected boolean getAndSetExecuted(boolean executed) {
        return this.executed.getAndSet(executed);
    }
    
    /**
     * Executes the runnable using an {@link AtomicBoolean} to ensure that the
     * runnable is only run once.
     * 
     * @exception NullPointerException if the runnable was not provided at
     * construction (is null).
     */
    protected void executeRunnerOnce() {
        // getAndSet lets exactly one caller see false. The flag is set before run, so if the
        // runnable throws, that countDown caller gets the exception and the runnable is never
        // retried.
        boolean wasExecuted = getAndSetExecuted(true);
        if(!wasExecuted) {
            getRunnable().run();
        }
    }
    
}
