package com.torrotix.commons.util;

import java.util.Collection;

/**
 * A <code>Queue</code> represents a group of elements to be processed. 
 */
public interface Queue<T> extends Collection<T> {

    /**
     * Returns an object that is next for processing.
     * <p>
     * The queue implementation determines which object is next and when
     * remove is called, said object is returned according to that order.
     * 
     * @return
     *      The object that is next to be processed.
     */
    T remove();

    /**
     * Returns <code>true</code> if this <code>Queue</code> contains no elements.
     * 
     * @return
     *      <code>true</code> if this <code>Queue</code> contains no elements.
     */
    boolean isEmpty();
}
