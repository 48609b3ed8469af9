package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Collection;
import java.util.Iterator;

/**
 * An object that is a wrapper for a queue object. <br/>
 * 
 * <br/>
 * <br/>
 * 
 * The queue that is passed into this object is then
 * used in a fashion which adds some functionality
 * to the base queue. <br/>
 * 
 * <br/>
 * 
 * Mostly, the queue add functionality is improved 
 * by having synchronized commands and a notify after 
 * success. <br/>
 * 
 * <br/>
 * 
 * The <code>remove</code> call blocks until an object is 
 * available or the queue is shut down.<br/>
 * 
 *
 * @param <T> - the type of object that is contained 
 *   in the queue
 * 
 * @see Queue
 */
@Deprecated
@BridgeMethodsAdded
public class BlockingQueue<T> 
    implements Queue<T> {
    
    //**********************************************************************************
    // Instance
    //**********************************************************************************
	
	/**
	 * The backing queue 
	 */
	private Queue<T> queue = null;
	
	/**
	 * A flag to signal that this queue is being terminated 
	 */
	private boolean isShutdown = false;
	
    //**********************************************************************************
    // Constructor
    //**********************************************************************************
	
	/**
	 * Constructor - create a new instance that 
	 * has the specified object as the queue
	 * 
	 * 
	 * @param queue - a queue object to build the 
	 *   wrapper around
	 */
	public BlockingQueue(Queue<T> queue) {
		// The wrapper keeps a reference, not a copy. Its locking and notifications cover only
		// calls made through this wrapper, not code that touches the backing queue directly.
		this.queue = queue;
	}

    //**********************************************************************************
    // API
    //**********************************************************************************
	
	/**
	 * Remove the object at the head of the queue, waiting 
	 * while the queue is empty and not shut down
	 * 
	 * 
	 * @return the object that is removed, null if 
	 *   the queue has been shut down
	 */
	synchronized public T remove() {
		// The loop exits only when the queue is non-empty, when shutdown is seen, or via the break
		// on an interrupt after shutdown. So any removal below happens on a queue that has an
		// element.
		T result = null;
		
		// check if empty or shutdown
		while (queue.isEmpty() && !isShutdown()) {
			try {
				// wait() releases this object's monitor, letting add, addAll and shutdown, which
				// synchronize on the same object, run and wake this thread.
				wait();
			}
			catch (InterruptedException e) {
				// An interrupt before shutdown is printed and the thread goes back to waiting.
				// Only an interrupt after shutdown ends the wait.
				if (!isShutdown()) {
					e.printStackTrace();
				}
				else {
					break;
				}
			}
		}

		// no shutdown
		if (!isShutdown()) {
			// Once shut down, remove returns null even if elements remain in the backing queue.
			result = queue.remove();
		}
		
		return result;
	}
	
	/**
	 * Query if the queue is empty
	 * 
	 * 
	 * @return true if it can be verified as being empty
	 */
	synchronized public boolean isEmpty() { 
	    return queue.isEmpty(); 
	}
	
	/**
	 * Call for this queue to terminate, waking all 
	 * threads waiting in <code>remove</code>
	 */
	synchronized public void shutdown() { 
	    // The flag is set before notifyAll so that every woken waiter re-tests it and leaves the
	    // loop.
	    isShutdown = true;
	    notifyAll();
	}
	
	/**
	 * Query the termination status as a private feature 
	 * 
	 * 
	 * @return true if terminated
	 */
	synchronized private boolean isShutdown() {
		// This is reentrant: it is called from inside the synchronized remove, which already holds
		// the same monitor.
		return isShutdown;
	}
    
    /**
     * Add the object to the tail of the queue
     * 
     * 
     * @param t - the object to add to the queue 
     * 
     * @return true if the object could be added
     */
    @Override
    synchronized public boolean add(T t) {
        boolean result = queue.add(t);
        if (result) {
            // One element was added, so waking a single waiter is enough to consume it.
            notify(); 
        }
        return result; 
    }
    
    /**
     * Add a collection of object to the tail of the queue.
     * 
     * 
     * @param col - the collection of objects to add 
     * 
     * @return true if the queue was modified
     */
    @Override
    synchronized public boolean addAll(Collection<? extends T> col) {
        boolean result = queue.addAll(col);
        if (result) {
            // A collection may add several elements at once, so all waiters are woken; those that
            // find the queue empty again go back to waiting.
            notifyAll(); 
        }
        return result; 
    }
    
    /**
     * Query the number of objects in this queue
     * 
     * 
     * @return the number of objects, i.e. the size
     */
    @Override
    synchronized public int size() { 
        return queue.size(); 
    }
    
    /**
     * Call to try to remove all of the specified objects 
     * from the queue 
     * 
     * 
     * @param c - a collection of objects to attempt to remove
     * 
     * @return true if this queue is modified
     */
    @Override
    synchronized public boolean removeAll(Collection<?> c) { 
        return queue.removeAll(c); 
    }
    
    /**
     * Call to clear/delete all of the objects in the queue
     */
    @Override
    synchronized public void clear() { 
        queue.clear(); 
    }

    /**
     * Call to get all of the objects in the queue as an array 
     * 
     * 
     * @param <E> - the type of the queue contained objects 
     * @param a - an array object to put the objects into 
     * 
     * @return the array of objects 
     */
    @Override
    synchronized public <E> E[] toArray(E[] a) { 
        return queue.toArray(a); 
    }

    /**
     * Call to get all of the objects in the queue as an array 
     * 
     * 
     * @return the array of objects
     */
    @Override
    synchronized public Object[] toArray() { 
        return queue.toArray(); 
    }

    /**
     * Query if the specified object is in this queue 
     * 
     * 
     * @param o - the object to look for
     * 
     * @return true if found
     */
    @Override
    synchronized public boolean contains(Object o) { 
        return queue.contains(o); 
    }
    
    /**
     * Call to find out if the a collection of objects is in this queue 
     * 
     * 
     * @param c - the collection of objects to look for
     * 
     * @return true if all of the objects can be found 
     */
    @Override
    synchronized public boolean containsAll(Collection<?> c) { 
        return queue.containsAll(c); 
    }

    /**
     * A call that tries to locate and remove a specified object
     * from the queue 
     * 
     * 
     * @param o - an object to look for and remove 
     * 
     * @return true if the object could be found and removed 
     */
    @Override
    synchronized public boolean remove(Object o) { 
        return queue.remove(o); 
    }

    /**
     * Call for an iterator over this queue object. 
     * 
     * 
     * @return an iterator over this queue 
     */
    @Override
    synchronized public Iterator<T> iterator() { 
        // The returned iterator reads the backing queue directly. Traversal happens after this
        // method returns and therefore outside this object's lock.
        return queue.iterator(); 
    }

    /**
     * Currently un-implemented.
     * 
     * <br/>
     * <br/>
     * 
     * Always throws an <code>UnsupportedOperationException</code>
     * 
     * 
     * @param c - the collection to look for and retain. 
     * 
     * @return never returns
     * 
     * @throws UnsupportedOperationException
     */
    synchronized public boolean retainAll(Collection<?> c) { 
    	// unsupported
    	throw new UnsupportedOperationException(); 
    }
}
