package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Once registered with {@link InterceptorRegistry}, called when a persistent becomes dirty.
 */
public interface DirtyInterceptor {

    void interceptDirty(Persistent persistent);
}
