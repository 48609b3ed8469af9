/*
 * Contract for a result settled by resolve, reject or cancel; then, fail and always register
 * callbacks and return a Deferred for chaining.
 */
package com.torrotix.commons.util.concurrent.deferred;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public interface Deferred<T> {
    boolean resolve(T value);

    boolean reject(Throwable cause);

    boolean cancel(boolean mayInterruptIfRunning);

    Deferred<T> then(Resolved<? super T> action);

    Deferred<T> fail(Rejected action);

    Deferred<T> always(Runnable action);

    boolean isDone();

    boolean isResolved();

    boolean isRejected();

    boolean isCancelled();
}
