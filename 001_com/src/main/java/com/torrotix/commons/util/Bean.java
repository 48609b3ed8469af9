/*
 * Holds one mutable reference of type T, which may be null; get returns whatever the constructor
 * or the last set stored, with no copying or synchronization.
 */
package com.torrotix.commons.util;

public class Bean<T> {
    private T bean;
    
    //---------------------------------------------------------------------------------------------
    public Bean() {
        // Fields already default to null, so this only makes the empty state explicit.
        bean = null;
    }
    
    //---------------------------------------------------------------------------------------------
    public Bean(T bean) {
        this.bean = bean;
    }
    
    //---------------------------------------------------------------------------------------------
    public T get() {
        return bean;
    }
    
    //---------------------------------------------------------------------------------------------
    public void set(T bean) {
        this.bean = bean;
    }
}
