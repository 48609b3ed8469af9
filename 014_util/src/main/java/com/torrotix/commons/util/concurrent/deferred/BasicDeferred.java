/*
 * Holds one outcome (a resolved value, a rejection cause or a cancellation) and runs the callbacks
 * registered for it. One lock guards both the action list and the choice between settling and
 * registering. The first settle call stores a Value subclass, runs the matching queued actions in
 * registration order, then drops the list; later settle calls return false. An action registered
 * after settling runs at once on the caller's thread if it matches the outcome, and the volatile
 * value lets the is* queries read state without the lock.
 */
package com.torrotix.commons.util.concurrent.deferred;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@BridgeMethodsAdded
public class BasicDeferred<T>
    implements Deferred<T> {
    /**
     * Base of the three outcome kinds. The stored subclass tells which outcome happened, and
     * isDone only checks that one is present.
     */
    @BridgeMethodsAdded
    private static abstract class Value<T> {
        abstract T get();
    }

    @BridgeMethodsAdded
    private static final class Resolution<T>
        extends Value<T> {
        final T value;

        Resolution(
                T value) {
            this.value = value;
        }

        @Override
        T get() {
            return this.value;
        }
    }

    @BridgeMethodsAdded
    private static final class Rejection
        extends Value<Throwable> {
        final Throwable cause;

        Rejection(
                Throwable cause) {
            this.cause = cause;
        }

        @Override
        Throwable get() {
            return this.cause;
        }
    }

    @BridgeMethodsAdded
    private static final class Cancellation
        extends Value<Void> {
        /**
         * Carries no data and get returns null, so isCancelled relies on the type alone.
         */
        Cancellation() {
        }

        @Override
        Void get() {
            return null;
        }
    }

    /**
     * Makes registering and settling exclusive, so an action racing with a settle call is either
     * queued and run once or run immediately. It is reentrant, so an action may call back into
     * this deferred on the same thread.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Queued Resolved, Rejected and Runnable actions in registration order. Null until the first
     * add and set back to null once settled.
     */
    private List<Object> actions;
    /**
     * Null until settled, then written once under the lock. Volatile so the is* methods see it
     * without locking.
     */
    private volatile Value<?> value;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean resolve(
            T value) {
        return setResolved(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean reject(
            Throwable cause) {
        return setRejected(cause);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cancel(
            boolean mayInterruptIfRunning) {
        // The flag is ignored. Cancelling only stores a Cancellation, and no queued action runs,
        // not even always actions.
        return setCancelled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Deferred<T> then(
            Resolved<? super T> action) {
        // A null action is ignored, and this deferred is still returned for chaining.
        if (action != null) {
            this.lock.lock();

            try {
                // If not done, the action is queued. If resolved, it runs now while the lock is
                // held. If rejected or cancelled, it is dropped without running.
                if (!isDone()) {
                    // not done; add it to the list of actions
                    add(action);
                }
                else if (isResolved()) {
                    // the future has been resolved; execute the action immediately
                    @SuppressWarnings("unchecked")
                    Resolution<T> value = (Resolution<T>)this.value;

                    beforeAction(action);

                    try {
                        // Runs on the calling thread. An exception from the action propagates out
                        // of then after afterAction and the unlock.
                        action.run(value.get());
                    }
                    finally {
                        afterAction(action);
                    }
                }
            }
            finally {
                this.lock.unlock();
            }
        }

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Deferred<T> fail(
            Rejected action) {
        if (action != null) {
            this.lock.lock();

            try {
                // Same three-way choice as then, except only a rejection runs the action
                // immediately.
                if (!isDone()) {
                    // not done; add it to the list of actions
                    add(action);
                }
                else if (isRejected()) {
                    // the future has been rejected; execute the action immediately
                    Rejection value = (Rejection)this.value;

                    beforeAction(action);

                    try {
                        action.run(value.get());
                    }
                    finally {
                        afterAction(action);
                    }
                }
            }
            finally {
                this.lock.unlock();
            }
        }

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Deferred<T> always(
            Runnable action) {
        if (action != null) {
            this.lock.lock();

            try {
                // An always action runs after a resolution or a rejection, but after a
                // cancellation it is dropped.
                if (!isDone()) {
                    // not done; add it to the list of actions
                    add(action);
                }
                else if (!isCancelled()) {
                    // the future has been resolved or rejected; execute the action immediately
                    beforeAction(action);

                    try {
                        action.run();
                    }
                    finally {
                        afterAction(action);
                    }
                }
            }
            finally {
                this.lock.unlock();
            }
        }

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDone() {
        // Resolving with null still counts as done, because the Resolution wrapper itself is
        // non-null.
        return this.value != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResolved() {
        return this.value instanceof Resolution;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRejected() {
        return this.value instanceof Rejection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCancelled() {
        return this.value instanceof Cancellation;
    }

    protected final boolean setResolved(
            T value) {
        boolean resolved = false;

        this.lock.lock();

        try {
            // Only the first settle call wins. A later resolve, reject or cancel finds a value,
            // leaves it untouched and returns false.
            if (!isDone()) {
                // The value is stored before the actions run. An action that calls then on this
                // deferred therefore sees it resolved and has its callback run at once.
                this.value = new Resolution<T>(value);

                resolved = true;

                runResolveActions(value);
                // Drops references to the actions. If an action throws, this line is skipped and
                // the exception leaves setResolved, but the stored value stays.
                this.actions = null;
            }
        }
        finally {
            this.lock.unlock();
        }

        return resolved;
    }

    protected final boolean setRejected(
            Throwable cause) {
        boolean rejected = false;

        // A null cause is refused before locking, so fail actions always receive a non-null
        // Throwable.
        if (cause == null) {
            throw new NullPointerException();
        }

        this.lock.lock();

        try {
            if (!isDone()) {
                this.value = new Rejection(cause);

                rejected = true;

                runRejectActions(cause);
                this.actions = null;
            }
        }
        finally {
            this.lock.unlock();
        }

        return rejected;
    }

    protected final boolean setCancelled() {
        boolean cancelled = false;

        this.lock.lock();

        try {
            if (!isDone()) {
                this.value = new Cancellation();

                cancelled = true;

                // Queued actions are discarded without running.
                this.actions = null;
            }
        }
        finally {
            this.lock.unlock();
        }

        return cancelled;
    }

    /**
     * Hooks called around every action, queued or immediate. afterAction sits in a finally, so it
     * follows even a throwing action. Both are empty here for subclasses to override.
     */
    protected void beforeAction(
            Object action) {
    }

    protected void afterAction(
            Object action) {
    }

    /**
     * Called only while holding the lock. Creates the list on first use.
     */
    private void add(
            Object action) {
        if (this.actions == null) {
            this.actions = new ArrayList<Object>();
        }

        this.actions.add(action);
    }

    private void runResolveActions(
            T result) {
        if (this.actions != null) {
            for (Object action : this.actions) {
                // Resolved is tested before Runnable, so an object of both types runs only as
                // Resolved. Rejected actions are skipped here.
                if (action instanceof Resolved) {
                    beforeAction(action);

                    try {
                        @SuppressWarnings("unchecked")
                        Resolved<T> resolved = (Resolved<T>)action;

                        resolved.run(result);
                    }
                    finally {
                        afterAction(action);
                    }
                }
                else if (action instanceof Runnable) {
                    beforeAction(action);

                    try {
                        ((Runnable)action).run();
                    }
                    finally {
                        afterAction(action);
                    }
                }
            }
        }
    }

    private void runRejectActions(
            Throwable cause) {
        if (this.actions != null) {
            for (Object action : this.actions) {
                // Mirrors runResolveActions: Rejected actions receive the cause, Runnables run,
                // and Resolved actions are skipped.
                if (action instanceof Rejected) {
                    beforeAction(action);

                    try {
                        ((Rejected)action).run(cause);
                    }
                    finally {
                        afterAction(action);
                    }
                }
                else if (action instanceof Runnable) {
                    beforeAction(action);

                    try {
                        ((Runnable)action).run();
                    }
                    finally {
                        afterAction(action);
                    }
                }
            }
        }
    }
}
