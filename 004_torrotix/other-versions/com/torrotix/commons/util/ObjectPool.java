package com.torrotix.commons.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is an abstract implementation of an object pool that
 * maintains a minimum and maximum number of objects that the
 * pool will manage.  Since this is an abstract class, subclasses
 * must implement 'getNewInstance' to obtain a particular type of
 * object, and may override 'isObjectValid' and 'expire' to
 * validate and expire it.
 */
public abstract class ObjectPool {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    protected static final Logger log = Logger.getLogger(ObjectPool.class);
    
    /**
     * As maxObjectCount, this value makes isAtMaxSize always false, so checkOut never waits.
     */
    public static final int NOLIMIT = -1;
    
    private static String className = ObjectPool.class.getName();
    
    // DEFAULT VALUES WHICH MAY BE OVERRIDDEN BY SYSTEM PROPERTIES OR CONSTRUCTOR ARGUMENTS
    private static int MIN_OBJECT_COUNT = Integer.getInteger(className + ".MIN_OBJECT_COUNT", 1);
    /**
     * The default is NOLIMIT (-1), so the pool is unbounded unless a property or constructor
     * sets a maximum.
     */
    private static int MAX_OBJECT_COUNT = Integer.getInteger(className + ".MAX_OBJECT_COUNT", NOLIMIT);
    // default is 5 minutes
    private static int EXPIRATION_TIME = Integer.getInteger(className + ".EXPIRATION_TIME", 300); 
    // default is 5 minutes
    private static int CLEAN_UP_INTERVAL = Integer.getInteger(className + ".CLEAN_UP_INTERVAL", 300);
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private List ciObjectList = new LinkedList();
    /**
     * Keyed on the pooled objects' equals/hashCode, so two equal objects checked out at once share
     * one entry. ThreadPool.shutdown reads it directly.
     */
    protected Set coObjectSet = new HashSet();
    
    /**
     * Counts created objects minus expired ones, both idle and checked out. Only myGetNewInstance
     * and myExpire change it.
     */
    private int objectCount = 0;
    private int minObjectCount = MIN_OBJECT_COUNT;
    private int maxObjectCount = MAX_OBJECT_COUNT;
    /**
     * Both times are in seconds and are multiplied by 1000 where they are used.
     */
    private long expirationTime = EXPIRATION_TIME;
    private long cleanUpInterval = CLEAN_UP_INTERVAL;
    
    private boolean initialized = false;
    private boolean isShutdown = false;
    
    public ObjectPool() {
    }
    
    /**
     * A negative minimum, a zero maximum, or a non-positive interval or expiration keeps the
     * system-property default. Pass NOLIMIT for an unbounded pool.
     */
    public ObjectPool(int minObjectCount, int maxObjectCount, int cleanUpInterval,
        int expirationTime) {
        if (minObjectCount >= 0) {
            this.minObjectCount = minObjectCount;
        }
        if (maxObjectCount != 0) {
            this.maxObjectCount = maxObjectCount;
        }
        if (cleanUpInterval > 0) {
            this.cleanUpInterval = cleanUpInterval;
        }
        if (expirationTime > 0) {
            this.expirationTime = expirationTime;
        }
    }
    
    /**
     * Allowed once. Prefills minObjectCount idle objects and starts the cleaner thread.
     */
    public synchronized void start() {
        if (initialized) {
            throw new IllegalStateException("The ObjectPool has already been initialized.");
        }
        
        Object o = null;
        Saddle s = null;
        for (int i = 0; i < minObjectCount; i++) {
            o = myGetNewInstance();
            s = new Saddle(o);
            ciObjectList.add(s);
        }
        
        // The cleaner's first isShutdown() call blocks on this monitor until start returns. By
        // then initialized is true, so that call does not throw.
        CleanUpThread cleaner = new CleanUpThread();
        cleaner.start();
        
        initialized = true;
    }
    
    public synchronized boolean isInitialized() {
        return initialized;
    }
    
    public synchronized int getMinObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        return minObjectCount;
    }
    
    public synchronized int getMaxObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        return maxObjectCount;
    }
    
    public synchronized int getObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        return objectCount;
    }
    
    public synchronized int getCheckedOutObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        return coObjectSet.size();
    }
    
    public synchronized int getAvailableObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        return ciObjectList.size();
    }
    
    public synchronized boolean isAtMaxSize() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        if (maxObjectCount == NOLIMIT) {
            return false;
        }
        else {
            return objectCount >= maxObjectCount;
        }
    }
    
    public synchronized int getCleanUpInterval() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        // the interval is kept in seconds
        return (int) cleanUpInterval;
    }
    
    public synchronized int getExpirationTime() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        // the expiration time is kept in seconds
        return (int) expirationTime;
    }
    
    public synchronized void shutdown() {
        log.debug("coObjectSet: " + coObjectSet);
        log.debug("ciObjectList: " + ciObjectList);
        
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        if (isShutdown) {
            throw new IllegalStateException("The ObjectPool has been shutdown.");
        }
        
        // Only idle objects are expired here. Checked-out objects are expired later, when checkIn
        // sees isShutdown.
        isShutdown = true;
        
        Saddle s = null;
        while (!ciObjectList.isEmpty()) {
            s = (Saddle) ciObjectList.remove(0);
            try {
                myExpire(s.getRider());
            }
            catch (Throwable t) {
                // we're shutting down, ignore any exceptions.
            }
        }
        
        // notify any threads that may be waiting on an object
        notifyAll();
    }
    
    public synchronized boolean isShutdown() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        return isShutdown;
    }
    
    /**
     * Returns an object ready for use.
     * <p>
     * If the object could not be immediately returned, then the ObjectPool determines wether 
     * a new object should be created. If the maximum number of allowable objects has not been 
     * created then a new object is created and returned. If the maximum number of allowable 
     * objects has been created, then we wait until another object becomes available and return 
     * that object.
     * 
     * @return a pooled object
     */
    public synchronized Object checkOut() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        if (isShutdown) {
            throw new IllegalStateException("The ObjectPool has been shutdown.");
        }
        Saddle saddle = null;
        Object o = null;
        
        log.debug("ObjectPool: " + this);
        
        // if the object is immediately available, then grab it
        // if not, determine wether we should wait or create a new object
        // if we should wait, then wait until something becomes available
        while (ciObjectList.isEmpty() && isAtMaxSize() && !isShutdown) {
            // Waits only while nothing is idle and the pool is full. An interrupt ends the wait,
            // and if the pool is still full, null is returned.
            try {
                // wait until another thread notifies us
                wait();
            }
            catch (InterruptedException e) {
                break;
            }
        }

        if (isShutdown) {
            throw new IllegalStateException("The ObjectPool has been shutdown.");
        }
        else {
            if (!ciObjectList.isEmpty()) {
                saddle = (Saddle) ciObjectList.remove(0);
                o = saddle.getRider();
                // Expiring the invalid object decrements objectCount, which frees a slot so a
                // replacement can be created below.
                if (!myIsObjectValid(o)) {
                    myExpire(o);
                    o = null;
                }
            }
            // getNewInstance may return null. Then null is returned and nothing is recorded as
            // checked out.
            if (o == null && !isAtMaxSize() && !isShutdown) {
                o = myGetNewInstance();
            }
            if (o != null) {
                coObjectSet.add(o);
            }
        }
        
        return o;
    }
    
    public synchronized void checkIn(Object o) {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        }
        
        // Membership is decided by equals/hashCode, so only an object currently checked out from
        // this pool is accepted.
        if (!coObjectSet.contains(o)) {
            throw new IllegalArgumentException("The specified object does not belong to "
                + "this ObjectPool.");
        }
        if (!isShutdown){
            // A fresh Saddle restarts the clock, so expiration measures time idle since the last
            // check-in, not age since creation.
            Saddle s = new Saddle(o);
            coObjectSet.remove(o);
            ciObjectList.add(s);
            
            // wake up anyone that might be waiting on an instance
            notifyAll();
        }
        else {
            coObjectSet.remove(o);
            try {
                myExpire(o);
            }
            catch (Throwable t) {
                // we're shutting down, ignore any exceptions.
            }
        }
    }
    
    /**
     * Expires idle objects whose saddle is at least expirationTime old, for example 300 s = 300000
     * ms. Stops once the idle list is down to minObjectCount; checked-out objects are never
     * touched.
     */
    protected synchronized void cleanUp() {
        long now = System.currentTimeMillis();
        
        int index = 0;
        while (index < ciObjectList.size() && ciObjectList.size() > getMinObjectCount()) {
            Saddle saddle = (Saddle) ciObjectList.get(index);
            
            if ((now - saddle.getCreationTime()) >= (expirationTime * 1000)) {
                // expire it
                try {
                    myExpire(saddle.getRider());
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                // index is not advanced here, because the next element shifts into this slot.
                ciObjectList.remove(index);
                saddle = null;
            }
            else {
                index++;
            }
        }
        
        // Garbage Collect
        System.gc();
        
        // notify anyone waiting for an object
        notifyAll();
    }
    
    /**
     * Decrements the object count and expires the object, logging any error.
     */
    protected final void myExpire(Object o) {
        // Decremented before expire runs, so a failing expire still frees the slot.
        objectCount--;
        try {
            expire(o);
        }
        catch (Exception e) {
            log.error(e, e);
        }
    }
    
    /**
     * This is meant to be overridden by subclasses.  This method is called when 
     * an object is removed from the ObjectPool so that it can be released.
     * The method defaults to doing nothing, therefore subclasses should override this 
     * method to do the actual work.
     * 
     * @param o
     *      the object to remove from the pool
     * @throws Exception
     *      if an error occurs.
     */
    protected void expire(Object o) throws Exception {
    }
    
    protected final Object myGetNewInstance() {
        Object o = getNewInstance();
        // A null instance is not counted.
        if (o != null) {
            objectCount++;
        }
        return o;
    }
    
    protected abstract Object getNewInstance();
    
    protected final boolean myIsObjectValid(Object o) {
        boolean valid = false;
        try {
            // Any exception from the subclass check counts as invalid, so the object gets expired.
            valid = isObjectValid(o);
        }
        catch (Exception e) {
        }
        return valid;
    }
    
    protected boolean isObjectValid(Object o) throws Exception {
        return true;
    }
    
    //**********************************************************************************************
    // INNER CLASSES
    //**********************************************************************************************
    
    /**
     * Saddles are the object containers that manage each resource.
     */
    static class Saddle {
        private Object rider;
        private long creationTime;

        Saddle(Object rider) {
            this.rider = rider;
            // Set at pool entry or at the latest check-in. cleanUp compares against this time.
            creationTime = System.currentTimeMillis();
        }
        
        Object getRider() {
            return rider;
        }
        
        long getCreationTime() {
            return creationTime;
        }
        
        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o) {
            // Equality and hashCode delegate to the rider, so a null rider throws here.
            if (!(o instanceof Saddle)) {
                return false;
            }
            else {
                Saddle s = (Saddle) o;
                if (!this.rider.equals(s.rider)) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }
        
        /**
         * @see java.lang.Object#hashCode()
         */
        public int hashCode() {
            return rider.hashCode();
        }
        
        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return String.valueOf(rider);
        }
    }
    
    /**
     * A daemon thread at minimum priority, so it never keeps the JVM alive. An interrupt only cuts
     * the sleep short, and the loop still runs cleanUp.
     */
    class CleanUpThread extends Thread {
        CleanUpThread() {
            setPriority(MIN_PRIORITY);
            setDaemon(true);
        }
        
        public void run() {
            // Shutdown is checked only before sleeping, so one more cleanUp can run after
            // shutdown.
            while (!isShutdown()) {
                try {
                    sleep(cleanUpInterval * 1000);
                }
                catch (InterruptedException ie) {
                }
                cleanUp();
            }
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[ObjectPool: ");
        sb.append("isInitialized=").append(initialized);
        sb.append(", isShutdown=").append(isShutdown);
        sb.append(", minObjCount=").append(minObjectCount);
        sb.append(", maxObjectCount=").append(maxObjectCount);
        sb.append(", objectCount=").append(objectCount);
        sb.append(", checkedOutCount=").append(coObjectSet.size());
        sb.append(", checkedInCount=").append(ciObjectList.size());
        sb.append(", objectCount=").append(objectCount);
        sb.append(", expirationTime=").append(expirationTime);
        sb.append(", cleanUpInterval=").append(cleanUpInterval);
        sb.append("]");
        return sb.toString();
    }
}
