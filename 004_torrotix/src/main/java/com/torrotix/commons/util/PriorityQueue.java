package com.torrotix.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A priority queue uses the compare function provided to determine the priority of elements.
 */
public class PriorityQueue implements Queue {
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /** the elements contained by this Queue */
    private List elementList;
    /**
     * A null comparator makes Collections.sort use the elements' natural ordering, which then must
     * be Comparable.
     */
    private Comparator comparator;
    
    /**
     * @param comparator
     *      The Comparator that this priority queue will use to order its elements.
     */
    public PriorityQueue(Comparator comparator) {
        // Kept unsorted between removals. Ordering is applied only when remove() is called.
        elementList = new ArrayList();
        
        this.comparator = comparator;
    }
    
    /**
     * Returns an array containing the elements of the queue.
     * 
     * @return
     *      An Object array containing the elements of the queue.  
     */
    public synchronized Object[] getContents() {
        // A snapshot in list order, which is priority order only right after a remove() and before
        // any later add.
        Object[] result = new Object[elementList.size()];
        elementList.toArray(result);
        return result;
    }

    /**
     * Returns the element that sorts first according to the comparator.
     * 
     * @see com.torrotix.commons.util.Queue#remove()
     */
    public synchronized Object remove() {
        // Returns null on an empty queue instead of throwing.
        Object result = null;
        if (!elementList.isEmpty()) {
            // Sorts the whole list on every removal. The sort is stable and adds append, so
            // elements of equal priority leave in insertion order.
            Collections.sort(elementList, comparator);
            result = elementList.remove(0);
        }
        
        return result;
    }
    
    /** 
     * @see java.util.Collection#isEmpty()
     */
    public synchronized boolean isEmpty() {
        return elementList.isEmpty();
    }

    /**
     * @see java.util.Collection#add(java.lang.Object)
     */
    public synchronized boolean add(Object o) {
        // Appends without sorting. Null elements are accepted but will be passed to the
        // comparator.
        return elementList.add(o);
    }
    
    public synchronized boolean addAll(Collection col) {
        return elementList.addAll(col);
    }

    /**
     * @see java.util.Collection#size()
     */
    public synchronized int size() {
        return elementList.size();
    }

    /**
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public synchronized boolean removeAll(Collection c) {
        return elementList.removeAll(c);
    }

    /**
     * @see java.util.Collection#clear()
     */
    public synchronized void clear() {
        elementList.clear();
    }
    
    /**
     * @see java.util.Collection#toArray(java.lang.Object[])
     */
    public synchronized Object[] toArray(Object[] target) {
        return elementList.toArray(target);
    }
    
    /**
     * @see java.util.Collection#toArray()
     */
    public synchronized Object[] toArray() {
        return elementList.toArray();
    }
    
    /**
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public synchronized boolean contains(Object o) {
        return elementList.contains(o);
    }
    
    /**
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public synchronized boolean containsAll(Collection c) {
        return elementList.containsAll(c);
    }
    
    /**
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public synchronized boolean remove(Object o) {
        return elementList.remove(o);
    }

    /**
     * @see java.util.Collection#iterator()
     */
    public synchronized Iterator iterator() {
        // Only creating the iterator is locked. It walks the live list, so changing the queue
        // meanwhile makes the iterator throw ConcurrentModificationException.
        return elementList.iterator();
    }
    
    /** 
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public synchronized boolean retainAll(Collection c) {
        // Always rejected, even though the other bulk operations are supported.
        throw new UnsupportedOperationException();
    }
}
