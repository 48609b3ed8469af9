/*
 * A Callable base that only carries a fixed name; subclasses must implement call().
 */
package com.torrotix.concurrent;

import java.util.concurrent.Callable;

public abstract class NamedCallable<V> implements Callable<V> {
    private final String name;
    
    public NamedCallable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
}
