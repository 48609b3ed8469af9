package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Once registered with {@link InterceptorRegistry}, called for each dirty persistent before it
 * is written.
 */
public interface WriteInterceptor {

    void interceptWrite(Persistent persistent);
}
