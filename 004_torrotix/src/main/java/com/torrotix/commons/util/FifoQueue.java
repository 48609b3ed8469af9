/*
 * Keeps elements in a LinkedList guarded by this object's monitor. add and addAll append at the
 * tail and remove() takes from the head, so elements leave in the order they arrived. remove()
 * never waits for an element.
 */
package com.torrotix.commons.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *  A synchronized first-in, first-out queue; remove() returns null
 *  when the queue is empty.
 *
 */
public class FifoQueue implements Queue {
    private final LinkedList queue = new LinkedList();

    synchronized public Object remove() {
        Object result = null;
        if (!queue.isEmpty()) {
            // The empty check and removeFirst run under one lock, so no other thread can empty the
            // list in between; removeFirst on an empty list would throw.
            result = queue.removeFirst();
        }
        return result;
    }

    synchronized public boolean isEmpty() {
        return queue.isEmpty();
    }
    
    synchronized public boolean add(Object o) {
        return queue.add(o);
    }

    synchronized public boolean addAll(Collection col) {
        return queue.addAll(col);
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
    
    /**
     * Removes only the first element equal to o, as LinkedList.remove does, and reports whether
     * one was found.
     */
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
