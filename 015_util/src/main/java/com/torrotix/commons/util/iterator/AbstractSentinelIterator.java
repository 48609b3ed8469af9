package com.torrotix.commons.util.iterator;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This provides a simplified implementation for an iterator.
 * The next item is cached on the first call to hasNext() or, in the case
 * where it isn't called, fetched by next() itself.
 * @param <T> The type of item to iterate over.
 */
@BridgeMethodsAdded
public abstract class AbstractSentinelIterator<T> implements Iterator<T> {
    
    /**
     * The cache starts as the sentinel, so the first hasNext() or next() fetches.
     */
    private T item = sentinel();
    
    protected AbstractSentinelIterator() {
        // Empty
    }
    
    @Override
    public boolean hasNext() {
        // A cached item is reused, so repeated hasNext() calls do not advance. After the end, each
        // call asks nextItem() again.
        if (isSentinel(item)) {
            item = nextItem();
        }
        
        // A null from nextItem() means the end. With the default sentinel, null items cannot be
        // iterated.
        return (item != null);
    }
    
    @Override
    public T next() {
        
        T result = item;
        // Clears the cache before any fetch, so the next call always moves on.
        item = sentinel();
        
        // next() without a prior hasNext() fetches directly.
        if (isSentinel(result)) {
            result = nextItem();
        }
        
        if (isSentinel(result)) {
            throw new NoSuchElementException();
        }
        
        return result;
    }
    
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    protected abstract T nextItem();
    
    /**
     * @return An object that signifies that a '.hasNext()'
     * call is required to determine if another item exists.
     */
    protected T sentinel() {
        return null;
    }
    
    protected boolean isSentinel(final T item) {
        return (item == null);
    }
}
