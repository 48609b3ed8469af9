/*
 * Wraps another Queue so that remove waits for an element instead of returning at once, and locks
 * every method on this wrapper's monitor. Producers call add or addAll, which wake waiting
 * consumers. Consumers block in remove until an element arrives or shutdown is called; after
 * shutdown, remove returns null and leaves any remaining elements in the wrapped queue.
 */
package com.torrotix.commons.util;

import java.util.Collection;
import java.util.Iterator;

/**
 *  A Blocking Queue is a queue that will block when removing from it if the queue 
 *  is empty until an object is added.
 *
 */
public class BlockingQueue implements Queue {
    private Queue queue = null;
    private boolean isShutdown = false;

    public BlockingQueue(Queue queue) {
        this.queue = queue;
    }

    synchronized public Object remove() {
        Object result = null;

        // Both conditions are rechecked after each wake-up because another consumer may have taken
        // the element first. For example, if addAll adds one item and wakes two consumers, one
        // removes it and the other finds the queue empty and waits again.
        while (queue.isEmpty() && !isShutdown()) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                //  this is all right, we'll just stop waiting and
                //  let the shutdown happen.
                if (!isShutdown()) {
                    // An interrupt that arrives before shutdown is printed, and the thread goes
                    // back to waiting rather than returning.
                    e.printStackTrace();
                }
                else {
                    break;
                }
            }
        }

        if (!isShutdown()) {
            result = queue.remove();
        }
        return result;
    }

    synchronized public boolean isEmpty() {
        return queue.isEmpty();
    }
    
    synchronized public void shutdown() {
        isShutdown = true;
        notifyAll();
    }

    synchronized private boolean isShutdown() {
        return isShutdown;
    }

    synchronized public boolean add(Object o) {
        boolean result = queue.add(o);
        if (result) {
            // One added element can satisfy only one waiter, so a single notify is enough; addAll
            // uses notifyAll because it may add several.
            notify();
        }
        return result;
    }

    synchronized public boolean addAll(Collection col) {
        boolean result = queue.addAll(col);
        if (result) {
            notifyAll();
        }
        return result;
    }

    synchronized public int size() {
        return queue.size();
    }
    
    synchronized public boolean removeAll(Collection c) {
        return queue.removeAll(c);
    }
    
    synchronized public void clear() {
        queue.clear();
    }
    
    synchronized public Object[] toArray(Object[] target) {
        return queue.toArray(target);
    }
    
    synchronized public Object[] toArray() {
        return queue.toArray();
    }
    
    synchronized public boolean contains(Object o) {
        return queue.contains(o);
    }
    
    synchronized public boolean containsAll(Collection c) {
        return queue.containsAll(c);
    }
    
    synchronized public boolean remove(Object o) {
        return queue.remove(o);
    }
    
    synchronized public Iterator iterator() {
        return queue.iterator();
    }
    
    synchronized public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }
}
