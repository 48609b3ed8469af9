/*
 * Runs Runnables on reusable daemon worker threads, using ObjectPool for creation, limits and
 * expiry. run checks out a started WorkerThread and hands it the task through a field guarded by
 * the worker's monitor. The worker runs the task, clears the field and checks itself back in,
 * which wakes callers blocked in checkOut. start() must be called before run. Every constructed
 * pool is also recorded in a static registry of weak references that getThreadPoolArray reads.
 */
package com.torrotix.commons.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class ThreadPool extends ObjectPool {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    protected static final Logger log = Logger.getLogger(ThreadPool.class);
    
    /**
     * Weak references keep the registry from holding pools in memory; cleared entries are pruned
     * only when getThreadPoolArray runs.
     */
    private static final Set threadPoolSet = Collections.synchronizedSet(new HashSet());
    
    /**
     * Fills a temporary array sized to the registry, skipping and removing cleared references,
     * then copies out just the live pools; with 3 entries and 1 cleared, poolCount is 2 and a
     * 2-element array is returned.
     */
    public static ThreadPool[] getThreadPoolArray() {
        ThreadPool[] tmpResult = null;
        
        int poolCount = 0;
        
        // Locking the synchronized set itself keeps size, toArray and remove consistent with each
        // other against concurrent add calls.
        synchronized(threadPoolSet) {
            tmpResult = new ThreadPool[threadPoolSet.size()];
            
            WeakReference[] refArray = new WeakReference[threadPoolSet.size()];
            
            threadPoolSet.toArray(refArray);
            
            for (int i = 0; i < refArray.length; i++) {
                ThreadPool pool = (ThreadPool)refArray[i].get();
                
                if (pool == null) {
                    threadPoolSet.remove(refArray[i]);
                }
                else {
                    tmpResult[poolCount++] = pool;
                }
            }
        }
        
        ThreadPool[] result = new ThreadPool[poolCount];
        System.arraycopy(tmpResult, 0, result, 0, poolCount);
        
        return result;
    }
    
    private static void addThreadPool(ThreadPool target) {
        threadPoolSet.add(new WeakReference(target));
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private String name = "ThreadPool";
    /**
     * Incremented per worker, so workers are named name-0, name-1 and so on.
     */
    private int threadId = 0;
    /**
     * Stays null when the no-argument constructor is used.
     */
    private ThreadGroup threadGroup = null;
    
    public ThreadPool() {
        super();
        
        addThreadPool(this);
    }
    
    public ThreadPool(String name, int minThreadCount, int maxThreadCount, int cleanUpInterval,
            int expirationTime) {
        super(minThreadCount, maxThreadCount, cleanUpInterval, expirationTime);
        
        this.name = name;
        this.threadGroup = new ThreadGroup(name);
        
        addThreadPool(this);
    }
    
    public String getName() {
        return name;
    }
    
    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
    
    public void run(Runnable runnable) {
        log.debug("ThreadPool requested to run runnable: " + runnable);
        if (!isInitialized()) {
            throw new IllegalStateException("ThreadPool not running.");
        }
        
        if (runnable == null) {
            throw new IllegalArgumentException("Runnable can not be null.");
        }
        
        // checkOut blocks while the pool is at its maximum and no worker is idle.
        WorkerThread worker = (WorkerThread) checkOut();
        worker.run(runnable);
    }
    
    /**
     * super.shutdown expires only idle workers; workers still checked out are signalled here, and
     * when one finishes, its checkIn expires it because the pool is shut down.
     */
    public void shutdown() {
        super.shutdown();
        
        Iterator itr = coObjectSet.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            if (obj instanceof WorkerThread) {
                ((WorkerThread)obj).shutdown();
            }
        }
    }
    
    /**
     * Called by ObjectPool when it needs a new object; the thread is started before it is
     * returned, so it is already waiting for a task.
     */
    protected Object getNewInstance() {
        WorkerThread wt = new WorkerThread(threadGroup, name + "-" + threadId++);
        log.debug("WorkerThread " + wt.getName() + " created");
        wt.start();
        return wt;
    }
    
    /**
     * Only signals termination and does not wait for the thread to end; a task already running is
     * allowed to finish.
     */
    protected void expire(Object o) throws Exception {
        WorkerThread worker = (WorkerThread) o;
        worker.shutdown();
    }

    protected boolean isObjectValid(Object o) throws Exception {
        WorkerThread worker = (WorkerThread) o;
        // isValid turns false once a task has thrown, so that worker is expired at its next
        // checkout rather than reused.
        return worker.isAlive() && (!worker.isInterrupted()) && worker.isValid;
    }
    
    class WorkerThread extends Thread {
        private boolean isTerminated = false;
        private Runnable runnable = null;
        private boolean isValid = true;
        
        WorkerThread(ThreadGroup threadGroup, String name) {
            super(threadGroup, name);
            setDaemon(true);
        }
        
        public void run() {
            while (!isTerminated) {
                try {
                    synchronized (this) {
                        // Testing under the lock means a task handed over before the worker
                        // reached wait is picked up without waiting, so no notify is lost.
                        if (!isTerminated && runnable == null) {
                            log.debug("Runnable is null, WorkerThread " + super.getName()
                                + " is waiting.");
                            wait();
                        }
                    }
                    
                    // this is the termination check
                    if (isTerminated) {
                        break;
                    }
                    
                    if (runnable != null) {
                        log.debug("WorkerThread " + super.getName() + " got runnable: " + runnable);
                        
                        try {
                            runnable.run();
                        }
                        catch (Throwable t) {
                            isValid = false;
                            log.error(t.getMessage(), t);
                        }
                        finally {
                            // The field is cleared before checkIn, so a task handed over after the
                            // worker re-enters the pool is not wiped out.
                            runnable = null;
                            log.debug("" + super.getName() + " checking itself in");
                            // Being in finally, a worker returns to the pool even if its task
                            // threw.
                            checkIn(this);
                        }
                    }
                }
                catch (InterruptedException ie) {
                    // An interrupted wait is logged and the loop goes on until isTerminated is
                    // set.
                    log.error(ie.getMessage(), ie);
                }
            }
            
            // thread is being terminated
            log.debug("WorkerThread " + super.getName() + " shutdown complete");
        }
        
        protected void run(Runnable runnable) {
            log.debug("WorkerThread " + super.getName() + " requested to run runnable: "
                + runnable);
            if (runnable == null) {
                throw new IllegalArgumentException("Runnable is null.");
            }
            
            synchronized (this) {
                if (this.runnable != null) {
                    // a pending runnable is being replaced; no action is taken
                    // so that no exception is thrown at the caller
                }
                this.runnable = runnable;
                // Only this worker waits on its own monitor, so notify is enough to wake it.
                notify();
            }
        }
        
        protected synchronized void shutdown() {
            log.debug("WorkerThread " + super.getName() + " requested to shutdown");
            // The worker exits at its termination check after being woken here.
            isTerminated = true;
            notifyAll();
        }
    }

}
