package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Once registered with {@link InterceptorRegistry}, called for each persistent restored from
 * the repository.
 */
public interface ReadInterceptor {

    void interceptRead(Persistent persistent);
}
