package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An object pool that is designed for use with threads. Object pools can be used
 * to improve performance when objects are expensive to create, and are used by 
 * multiple threads. Pooling them causes them to be recycled, instead of wasting
 * resources to be re-created each time they are used.
 *   
 * To make use of this class, override the abstract method 'getNewInstance' to
 * return a new object being managed by this class.
 *   
 * The default settings of all object pools can be controlled through system
 * properties prefixed with the fully qualified name of ObjectPool:
 *   ObjectPool.MIN_OBJECT_COUNT: The default minimum pool size.
 *   ObjectPool.MAX_OBJECT_COUNT: The default maximum pool size.
 *   ObjectPool.EXPIRATION_TIME: The number of seconds an object lives
 *     before it will be 'expired'. You might want to do this if you object
 *     has a connection to something that dies after a certain time.
 *     Expiration checks are done on clean-up sweeps. Expiration handling is
 *     implemented in the overridable 'expire' method.
 *   ObjectPool.CLEAN_UP_INTERVAL: The number of seconds between clean-up
 *     sweeps of the available objects.
 *     
 * ObjectPools to something of this nature:
 * 
 * public class MyClass
 * { 
 *      private static final <b>OPool</b> <b>opool</b> = new <b>OPool</b>();
 *
 *      private static class <b>OPool</b> extends ObjectPool
 *      {
 *          // Initialize to a new instance of MyClass
 *          protected Object getNewInstance() 
 *          { 
 *              return new MyClass(); 
 *          }
 *      }
 *       // Here's how ya need to start it
 *       static 
 *       {
 *          opool.start();
 *       }
 *      
 *      public static void main(String[] args)
 *      {
 *          if (!opool.isShutdown())
 *          {
 *              Object obj = <b>opool.checkOut()</b>;
 *              // use obj...
 *              <b>opool.checkIn</b>(obj);
 *              obj = null;
 *          }
 *          else
 *          {
 *              // Something has shutdown the ObjectPool, handle it...
 *          }
 *      }
 * }
 * 
 */                         
@BridgeMethodsAdded
public abstract class ObjectPool
{
    //**********************************************************************************
    // Class
    //**********************************************************************************
  
    protected static final Logger log = Logger.getLogger(ObjectPool.class);
    
    /**
     * No limit constant.
     */                             
    public static final int NOLIMIT = -1;
    
    /**
     * Property names are built from the fully qualified class name, for example
     * com.torrotix.commons.util.ObjectPool.MIN_OBJECT_COUNT.
     */
    private static String className = ObjectPool.class.getName();
    
    /**
     * These values are read once, when the class loads. A missing or unparsable property falls
     * back to the given default, and later property changes do not affect new pools.
     */
    private static int MIN_OBJECT_COUNT = Integer.getInteger(className+".MIN_OBJECT_COUNT", 1);
    /**
     * NOLIMIT (-1) means no upper bound, in which case isAtMaxSize always returns false.
     */
    private static int MAX_OBJECT_COUNT = Integer.getInteger(className+".MAX_OBJECT_COUNT", NOLIMIT);
    private static int EXPIRATION_TIME = Integer.getInteger(className+".EXPIRATION_TIME", 300); // seconds
    private static int CLEAN_UP_INTERVAL = Integer.getInteger(className+".CLEAN_UP_INTERVAL", 300); // seconds
    
    //**********************************************************************************
    // Instance
    //**********************************************************************************
  
    // These are of objects that are 'checked in', or ready for use
    private List<Object> ciObjectList = new LinkedList<Object>(); 
  
    /*
     * These are a hash of objects that are 'checked out', or currently in use.
     */                             
    protected Set<Object> coObjectSet = new HashSet<Object>();    
            
    /**
     * This counts objects created and not yet expired, checked in or out. It rises only in
     * myGetNewInstance and falls only in myExpire.
     */
    private int objectCount = 0;
    private int minObjectCount = MIN_OBJECT_COUNT;
    private int maxObjectCount = MAX_OBJECT_COUNT;
    /**
     * These are held as long so that the multiplication by 1000 to get milliseconds is done in
     * long arithmetic. For example, 300 seconds becomes 300000 ms.
     */
    private long expirationTime = EXPIRATION_TIME;
    private long cleanUpInterval = CLEAN_UP_INTERVAL;
    private boolean initialized = false;
    private boolean isShutdown = false;
  
    //**********************************************************************************
    // Constructor
    //**********************************************************************************
    
    /**
     * Create a new pool using the default settings. The settings can be specified
     * through system properties, as described in the class definition.
     */
    public ObjectPool() 
    {
    }
    
    /**
     * Create a new pool, bypassing the system property configuration. To keep the
     * default for a property, pass in a negative value for the min object count,
     * 0 for the max object count, or a value less than or equal to 0 for the
     * cleanup interval and expiration time.
     * @param minObjectCount The minimum number of objects to ensure are in the pool
     * @param maxObjectCount The maximum number of objects allowable in the pool, or
     * ObjectPool.NOLIMIT if no limit is desired
     * @param cleanUpInterval The number of seconds between clean-up sweeps
     * @param expirationTime The number of seconds an object can remain in the pool
     * before it is expired and destroyed.
     */
    public ObjectPool(int minObjectCount, int maxObjectCount, int cleanUpInterval, int expirationTime)
    {
        // Sentinel values keep the defaults: a negative minimum, a maximum of 0, and a
        // non-positive interval or expiration. NOLIMIT passes through because -1 is not 0.
        if (minObjectCount >= 0)
            this.minObjectCount = minObjectCount;
        if (maxObjectCount != 0)
            this.maxObjectCount = maxObjectCount;
        if (cleanUpInterval > 0)
            this.cleanUpInterval = cleanUpInterval;
        if (expirationTime > 0)
            this.expirationTime = expirationTime;
    }
  
    //**********************************************************************************
    // API
    //**********************************************************************************
    
    /**
     * Initialize this pool. This method may only be called once.
     * 
     * The minimum object count of the pool is initialized during this method. This
     * method also starts a daemon thread that is responsible for cleaning up any 
     * expired objects.
     * 
     * @exception IllegalStateException If this ObjectPool has already been initialized.
     */
    public synchronized void start()
    {
        if (initialized)
            throw new IllegalStateException("The ObjectPool has already been initialized.");
           
        Object o = null;
        Saddle s = null;
        
        // Ensure we have at least the minimum number of objects.
        for (int i = 0; i < minObjectCount; i++) 
        {  
            // Eager instances are counted in objectCount and checked in right away, so their age
            // starts here.
            o = myGetNewInstance();
            s = new Saddle(o);
            ciObjectList.add(s);
        }
    
        // The cleaner's first isShutdown() and cleanUp() calls synchronize on this pool. They
        // therefore block until start returns, which is why setting initialized after starting the
        // thread is never observed half-done.
        CleanUpThread cleaner = new CleanUpThread();
        cleaner.start();
        
        initialized = true;
    }
    
    /**
     * Query to determine if this ObjectPool has been started.
     * 
     * @return True if this ObjectPool has been started, false otherwise.
     */
    public synchronized boolean isInitialized()
    {
        return initialized;
    }
    
    /**
     * Query to retrieve the minimum number of objects in the pool.
     * 
     * @return The minimum number of objects in the pool.
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized int getMinObjectCount()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        return minObjectCount;
    }
    
    /**
     * Query to retrieve the maximum number of objects in the pool.
     * 
     * @return The maximum number of objects in the pool.
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized int getMaxObjectCount()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        return maxObjectCount;
    }
    
    /**
     * Query to retrieve the number of objects in the pool (both checked in and 
     * checked out.
     * 
     * @return The total number of objects in the pool.
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized int getObjectCount()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        return objectCount;
    }
    
    /**
     * Query to retrieve the number of objects in the pool that are claimed by
     * another owner. This equal to the objects that if not checked out, would be
     * checked in and available for use.
     * 
     * @return The number of objects currently checked out of the pool.
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized int getCheckedOutObjectCount()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        return coObjectSet.size();
    }
    
    /**
     * Query to retrieve the number of objects in the pool that are available to be
     * checked out 
     * 
     * @return The number of objects available in the pool.
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized int getAvailableObjectCount()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        return ciObjectList.size();
    }
    
    /**
     * Query to determine if the pool is at maximum capacity.
     * 
     * @return True if there are at least as many objects in the pool as the
     * maximum size of the pool, false if there are not.
     * 
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized boolean isAtMaxSize()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        // NOLIMIT is tested first; otherwise objectCount >= -1 would always report full.
        if (maxObjectCount == NOLIMIT)
            return false;
        
        return (objectCount >= maxObjectCount);   
    }
    
    /**
     * Query to retrieve the clean up interval for the pool, in seconds.
     * 
     * @return The number of seconds between clean up trials.
     * 
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized int getCleanUpInterval()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        // The narrowing cast loses nothing, because the value always comes from an int source.
        return (int) cleanUpInterval;
    }
    
    /**
     * Query to retrieve the number of seconds an object may remain in the pool
     * before it is expired.
     * 
     * @return The expiration time in seconds.
     * @exception IllegalStateException If this ObjectPool has not been initialized.
     */
    public synchronized int getExpirationTime()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        return (int) expirationTime;
    }
    
    /**
     * Shuts the ObjectPool down, expiring all available objects in the pool and
     * notifying every waiting thread that the pool has been shutdown. Checked out
     * objects are expired as they are checked in.
     * 
     * Only call this method if the ObjectPool is being disposed of.
     * 
     * @exception IllegalStateException If the ObjectPool has not been initialized,
     * or has already been shutdown.
     */
    public synchronized void shutdown()
    {
        // These run before the state checks, so the sets are logged even when this call throws.
        log.debug("coObjectSet: " + coObjectSet);
        log.debug("ciObjectList: " + ciObjectList);
        
        if (!initialized)  
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        if (isShutdown)
            throw new IllegalStateException("The ObjectPool has been shutdown.");
        
        // The flag is set before disposal so that objects checked in later take the expire branch
        // in checkIn instead of rejoining the list.
        isShutdown = true;
        
        // Dispose of available objects
        while (!ciObjectList.isEmpty()) 
        {  
            Saddle saddle = (Saddle) ciObjectList.remove(0);
            
            // Throwable is swallowed so that one failing object does not stop disposal of the
            // rest. myExpire already logs ordinary exceptions.
            try 
            {
              myExpire(saddle.getRider());
            }
            catch (Throwable t) 
            {
            }
        }
        
        // Wake every thread waiting in checkOut; each sees isShutdown and throws
        // IllegalStateException.
        notifyAll();
    }
    
    /**
     * Query to determine if the ObjectPool has been shutdown.
     * 
     * @return True if the ObjectPool has been shutdown, false if not.
     * @exception IllegalStateException If the ObjectPool has not been initialized.
     */
    public synchronized boolean isShutdown()
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        
        return isShutdown;
    }
    
    /**
     * Retreives an object from the pool. If there aren't any available, this method 
     * will then try to create a new instance of the object, if unable to it will 
     * wait for an object to become available.
     * 
     * @return An object from the pool, or a new instance of an object.
     */         
    public synchronized Object checkOut() 
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        if (isShutdown)
            throw new IllegalStateException("The ObjectPool has been shutdown.");
        
        Saddle saddle = null;
        Object o = null;
        
        log.debug("ObjectPool: " + this);
        
        // The loop waits only when nothing is available and no new instance may be created. wait()
        // releases the monitor so checkIn and cleanUp can proceed.
        while (ciObjectList.isEmpty() && isAtMaxSize() && !isShutdown) 
        {
            try  
            {
                wait();  
            } 
            catch (InterruptedException e)  
            {
                // An interrupt ends the wait and clears the thread's interrupt status. If the pool
                // is still full with nothing available, checkOut then returns null.
                break;
            }
        }
        
        // Shutdown may have happened while this thread was waiting.
        if (isShutdown)
            throw new IllegalStateException("The ObjectPool has been shutdown.");
        
        // Grab the oldest available object
        if (!ciObjectList.isEmpty())
        {
            // checkIn appends to the tail, so the head is the object that has waited longest.
            saddle = (Saddle) ciObjectList.remove(0);
            o = saddle.getRider();
            // An invalid object is expired and objectCount drops. That frees room for a
            // replacement to be created below.
            if (!myIsObjectValid(o)) 
            {
                myExpire(o);
                o = null;
            }
        }
        
        // The result stays null when the pool is full or when getNewInstance returns null, so
        // callers must handle a null result.
        if (o == null && !isAtMaxSize() && !isShutdown)
            o = myGetNewInstance();
        
        if (o != null)
            coObjectSet.add(o);
        
        return o;
    }
    
    /**
     * Checks an object back into the pool (assuming that the pool hasn't been 
     * shutdown).
     * 
     * @param o The object to check in.
     * @exception IllegalStateException If the ObjectPool has not been initialized.
     * @exception IllegalArgumentException If the object that is being checked in
     * does not belong to this ObjectPool.
     */
    public synchronized void checkIn(Object o) 
    {
        if (!initialized)
            throw new IllegalStateException("The ObjectPool has not been initialized.");
        // Ownership is tested with the object's equals and hashCode. A second checkIn of the same
        // object fails here, because the first checkIn removed it from the set.
        if (!coObjectSet.contains(o))
            throw new IllegalArgumentException("The specified object does not belong to this ObjectPool.");
        
        if (!isShutdown)
        {
            // A new Saddle restarts the age clock, so expiration counts from the last check-in
            // rather than from when the object was created.
            Saddle s = new Saddle(o);
            coObjectSet.remove(o);
            ciObjectList.add(s);
            // All waiters are woken; those that lose the race re-test the loop in checkOut and
            // wait again.
            notifyAll();
        }
        else
        {
            coObjectSet.remove(o);
            try 
            {
                // Just expire the object since the pool has been shutdown.
                myExpire(o);
            }
            catch (Throwable t) 
            {
            }
        }
    }
    
    //**********************************************************************************
    // Protected methods
    //**********************************************************************************
  
    /**
     * Method responsible for expiring available objects that have been in the pool
     * longer than the expiration time.
     */
    protected synchronized void cleanUp() 
    {
        // One timestamp is taken so every entry in this sweep is judged against the same moment.
        long now = System.currentTimeMillis();
        Saddle saddle = null;
        
        // Keep going until we don't have any objects left that are expired. 
        //  Even so, don't expire the pool down smaller than the minimum.
        for (int index = 0; index < ciObjectList.size() && ciObjectList.size() > this.getMinObjectCount(); /*do nothing*/) 
        {  
            saddle = (Saddle) ciObjectList.get(index);
 
            // With the default of 300 seconds, entries checked in 300000 ms or more ago are
            // expired.
            if ((now - saddle.getCreationTime()) >= (expirationTime * 1000)) 
            {
                try 
                {
                    // the object has expired
                    this.myExpire(saddle.getRider());
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
                
                // The entry is removed even when expiring it threw, so a failed expire never stays
                // in the pool.
                ciObjectList.remove(index);
                saddle = null;
            }
            else
            {
                index++;
            }
        }
      
        System.gc();
        // Expired entries lower objectCount, so woken checkOut waiters may now be allowed to
        // create new instances.
        notifyAll();
    }
  
    /**
     * Wrapper method that handles the varying exception types when expiring an
     * object.
     *
     * @see #expire(Object)
     */
    protected final void myExpire(Object o) 
    {
        // The count drops before expire runs, so it stays correct even when expire throws.
        objectCount--;
        
        // Expire the object.
        try 
        {
            expire(o);
        }
        catch (Exception e) 
        {
            log.error(e, e);
        }
    }

    /**
     * This method is called when an object is removed from the pool, allowing for
     * specific expiration behavior. This method should be overridden to provide a
     * mechanism that will free up resources of objects that are expired.
     * 
     * This method is called on throughout the object pool framework, wrapped by the
     * myExpire(Object) method.
     * 
     * @param o The object that has expired
     * @see #myExpire(Object)
     */
    protected void expire(Object o) throws Exception 
    {
    }

    /**
     * Wrapper method to handle obtaining new instances of objects.
     * 
     * @return A new instance of the object managed by this class.
     */
    protected final Object myGetNewInstance() 
    {
        Object o = getNewInstance();
        // A null instance is not counted.
        if (o != null)
            objectCount++;
        return o;
    }
  
    /**
     * Override this method to supply the object pool with a means of creating new
     * instances of objects that are managed by this ObjectPool.
     * 
     * @return A new instance of the object being managed.
     */
    protected abstract Object getNewInstance();

    /**
     * Internal method that returns whether the specified object managed by this instance
     * is still valid (usable). If an exception occurs during the call to the isObjectValid
     * method, this will be considered that the Object is invalid (i.e. not usable).
     * 
     * @param o The object to validate.
     * @return True iff the object can be used, false otherwise.
     */
    protected final boolean myIsObjectValid(Object o) 
    {  
        boolean valid = false;
        
        try 
        {
            // Any exception from isObjectValid leaves valid false, so the object is treated as
            // unusable.
            valid = isObjectValid(o);
        }
        catch (Exception e) 
        {
        }
          
        return valid;
    }
  
    /**
     * This method is called before returning an object when checked out of the object
     * pool. Override this method to provide any checks to ensure that the object being
     * returned is still valid.
     * 
     * This method is called on throughout the object pool framework, wrapped by the
     * myIsObjectValid(Object) method.
     * 
     * @param o The object to validate.
     * @return True iff the object can be used, false otherwise.
     */
    protected boolean isObjectValid(Object o) throws Exception 
    {
        return true;
    }
  
    //**********************************************************************************
    // ToString
    //**********************************************************************************
  
    @Override
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[ObjectPool: isInitialized=").append(initialized);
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
  
    //**********************************************************************************
    // CleanUpThread (daemon thread responsible for cleaning up)
    //**********************************************************************************
    
    @BridgeMethodsAdded
    class CleanUpThread extends Thread 
    {
        CleanUpThread() 
        {
            setPriority(Thread.MIN_PRIORITY);
            // As a daemon, this thread does not keep the JVM alive.
            setDaemon(true);
        }
        
        @Override
        public void run() 
        {
            // isShutdown() here is the pool's synchronized method. The loop sleeps before each
            // sweep, so the first sweep comes one interval after start, and one more sweep can
            // still run after shutdown.
            while (!isShutdown()) 
            {
                try 
                {
                    // For example, the default of 300 seconds sleeps 300000 ms, computed in long
                    // arithmetic.
                    sleep(cleanUpInterval * 1000);
                }
                catch (InterruptedException e) {}
                
                // An interrupt ends the sleep early and leads straight into a sweep.
                cleanUp();
            }
        }
    }
    
    //**********************************************************************************
    // Saddle
    //**********************************************************************************
    /**
     *  Used to keep track of the object and the time it was added to the pool. 
     */
    @BridgeMethodsAdded
    static class Saddle 
    {
        private Object rider;
        private long creationTime;
        
        Saddle(Object rider) 
        {
            this.rider = rider;
            // This records when the object was wrapped, which is the time of its last check-in,
            // not its creation.
            creationTime = System.currentTimeMillis();
        }
        
        Object getRider() 
        { 
            return rider; 
        }
        
        long getCreationTime() 
        { 
            return creationTime; 
        }
        
        /**
         * Equality and hashCode depend only on the rider; creationTime is ignored.
         */
        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Saddle))
                return false;
            
            Saddle s = (Saddle) o;
            if (!rider.equals(s.rider))
              return false;
            
            return true;
        }
    
        @Override
        public int hashCode()
        {
          return rider.hashCode();
        }
        
        @Override
        public String toString()
        {
            return String.valueOf(rider);
        }
    } 
}
