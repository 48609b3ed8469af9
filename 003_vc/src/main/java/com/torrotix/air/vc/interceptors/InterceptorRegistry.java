/*
 * Keeps ordered lists of dirty, write and read interceptors and itself acts as a read and write
 * interceptor that fans each call out to the registered ones in registration order. Registration,
 * lookup and clearing share one lock, while dispatch runs on a copied snapshot, so the lock is not
 * held while interceptors run. Dirty interceptors are stored and returned here but never
 * dispatched.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

import java.util.ArrayList;
import java.util.List;

public class InterceptorRegistry implements ReadInterceptor, WriteInterceptor {
    /**
     * Created eagerly when the class loads; the public constructor still allows separate,
     * independent registries.
     */
    private static InterceptorRegistry instance = new InterceptorRegistry();

    public static InterceptorRegistry getInstance() {
        return instance;
    }


    // Lists keep the registration order.
    private List<DirtyInterceptor> dirtyInterceptors;
    private List<WriteInterceptor> writeInterceptors;
    private List<ReadInterceptor> readInterceptors;

    public InterceptorRegistry() {
        this.dirtyInterceptors = new ArrayList<DirtyInterceptor>();
        this.writeInterceptors = new ArrayList<WriteInterceptor>();
        this.readInterceptors = new ArrayList<ReadInterceptor>();
    }

    public synchronized void registerDirtyInterceptor(DirtyInterceptor interceptor) {
        dirtyInterceptors.add(interceptor);
    }

    public synchronized void registerWriteInterceptor(WriteInterceptor interceptor) {
        writeInterceptors.add(interceptor);
    }

    public synchronized void registerReadInterceptor(ReadInterceptor interceptor) {
        readInterceptors.add(interceptor);
    }

    public synchronized List<DirtyInterceptor> getDirtyInterceptors() {
        // Returns a copy, so callers can iterate or modify it without affecting later
        // registrations.
        return new ArrayList<DirtyInterceptor>(dirtyInterceptors);
    }

    public synchronized List<WriteInterceptor> getWriteInterceptors() {
        return new ArrayList<WriteInterceptor>(writeInterceptors);
    }

    public synchronized List<ReadInterceptor> getReadInterceptors() {
        return new ArrayList<ReadInterceptor>(readInterceptors);
    }

    public synchronized void clear() {
        readInterceptors.clear();
        writeInterceptors.clear();
        dirtyInterceptors.clear();
    }


    @Override
    public void interceptRead(Persistent persistent) {
        // Iterates a snapshot, so an interceptor registered during dispatch first runs on the next
        // call; an exception stops the remaining interceptors.
        for(ReadInterceptor interceptor : getReadInterceptors()) {
            interceptor.interceptRead(persistent);
        }
    }


    @Override
    public void interceptWrite(Persistent persistent) {
        for(WriteInterceptor interceptor : getWriteInterceptors()) {
            interceptor.interceptWrite(persistent);
        }
    }
}
