package com.torrotix.commons.web.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Provides a central repository for lookup of the current session as well as
 * binding threads to it.
 * The thread that created the helper is bound.
 */
@SuppressWarnings("unchecked")
public class CurrentSessionHelper {
    private static final Logger log = Logger.getLogger(
        CurrentSessionHelper.class);

    /**
     * helper associated with each bound thread.
     */
    protected static final Map<Thread, CurrentSessionHelper> thread2session =
        createSyncHashMap();

    /**
     * The map is shared by all request threads, so single get, put and remove calls are
     * synchronized on it. Walking its views needs a snapshot or the map's own lock, which is why
     * unbindSession copies the keys first.
     */
    private static <K,V> Map<K,V> createSyncHashMap() {
        return Collections.synchronizedMap(new HashMap<K,V>());
    }

    /**
     * @precondition a session is bound to the thread
     * @return a SessionAction for the current thread
     */
    public static CurrentSessionHelper getCurrent() {
        Thread thread = Thread.currentThread();
        // Returns null when the calling thread has no helper; hasCurrent() tells the two cases
        // apart.
        return getForThread(thread);
    }

    /**
     * Used to insure action availability
     *
     * @return whether a SessionAction has been initialized for the current
     *         thread.
     */
    public static boolean hasCurrent() {
        Thread thread = Thread.currentThread();
        return getForThread(thread) != null;
    }

    /**
     * @param thread
     * @return a helper for a thread id
     */
    protected static CurrentSessionHelper getForThread(Thread thread) {
        return thread2session.get(thread);
    }

    /**
     * @precondition returned action requires either binding or closing
     * @param session
     * @return a SessionAction for a specific thread id
     * @throws WebUtilException already exists
     */
    protected static CurrentSessionHelper create(HttpSession session)
        throws WebUtilException
    {
        CurrentSessionHelper result = null;
        Thread thread = Thread.currentThread();
        // Only the calling thread is checked, because the constructor below binds exactly that
        // thread.
        result = thread2session.get(thread);
        if (result != null) {
            throw new WebUtilException("A CurrentSessionHelper already exists" +
                " for this Thread.");
        }

        // The constructor binds the current thread, so the helper is already bound when it is
        // returned.
        result = new CurrentSessionHelper(session);

        return result;
    }

    /**
     * Bind the SessionActon to the thread.
     *
     * @param action
     * @param thread
     */
    protected static void bind2thread(CurrentSessionHelper action,
        Thread thread)
    {
        thread2session.put(thread, action);
    }

    /**
     * Unbind the session from the thread.
     *
     * @param action
     * @param thread
     */
    protected static void unbindFromThread(CurrentSessionHelper action,
        Thread thread)
    {
        thread2session.remove(thread);
    }

    /**
     * Threads bound through this helper; a thread may appear at most once, since it is a set.
     */
    protected final Set<Thread> threadSet = new HashSet<Thread>();
    protected boolean isClosed = false;
    protected Thread writerThread = null;
    protected HttpSession session = null;
    protected boolean locked = false;

    public CurrentSessionHelper() {
        // Does nothing - for sub-class use
    }

    /**
     * Create a new session action.
     * @param session
     * @throws WebUtilException
     */
    public CurrentSessionHelper(HttpSession session)
        throws WebUtilException
    {
        // Binding happens before the session is stored, so a thread already owned by another
        // helper makes construction throw.
        bindThread(Thread.currentThread());
        this.session = session;
        log.trace(hashCode() + " init()");
    }

    /**
     * @return the session
     */
	public HttpSession getSession() {
		return this.session;
	}

    /**
     * Bind the current thread to this action.
     * @throws WebUtilException
     */
	public void bindCurrentThread()
        throws WebUtilException
    {
        Thread thread = Thread.currentThread();
		bindThread(thread);
	}

    /**
     * Bind to a specific thread.
     *
     * @param thread
     * @throws WebUtilException already bound to another session
     */
    private synchronized void bindThread(Thread thread)
    	throws WebUtilException
    {
        log.trace(hashCode() + " bindThread() " + thread.getName() +
            ", threadCount: " + threadSet.size());

        // A thread maps to at most one helper. Rebinding to this same helper is harmless because
        // both the set add and the map put are idempotent.
        CurrentSessionHelper existingHelper = getForThread(thread);
        if (existingHelper == this) {
        	// already bound
        }
        else if (existingHelper != null) {
            throw new WebUtilException(
                "Thread "+thread.getName()+" already bound");
        }

        threadSet.add(thread);
        bind2thread(this, thread);
    }

    /**
     * Unbind from the current thread.
     */
    public void unbindThread() {
        Thread thread = Thread.currentThread();
        unbindThread(thread);
    }

    /**
     * Unbind from a specific thread.
     *
     * @param thread
     */
    public synchronized void unbindThread(Thread thread) {
        // If the unbound thread is the writer, the writer reference is cleared as well.
        threadSet.remove(thread);
        if (thread == writerThread) {
            writerThread = null;
        }

        log.trace(hashCode() + " unbindThread() " + thread.getName() +
            ", threadCount: " + threadSet.size());

        unbindFromThread(this, thread);
    }
    
    /**
     * Returns the name of the thread bound to this CurrentSessionHelper,
     * or the string value "null".
     */
    public synchronized String getBoundThreadName() {
    	String threadName = null;
    	// Returns the text "null" rather than a null reference, so the result can always be
    	// concatenated or logged.
    	if (writerThread != null) {
    		threadName = writerThread.getName();
    	}
    	else {
    		threadName = "null";
    	}
    	return threadName;
    }

    /**
     * Close the SessionHelper - cleans up references.
     */
    public synchronized void close() {
        // Only the calling thread is unbound. Threads bound from elsewhere keep their map entries
        // until they unbind or unbindSession runs.
        unbindThread();
        isClosed = true;
    }

    /**
     * @return whether the helper is closed
     */
    public final synchronized boolean isClosed() {
        return isClosed;
    }

    /**
     *  Unbinds all threads that are associated with the given session
     */
    public static void unbindSession(HttpSession session) {
        // Keys are copied to an array first, so removing entries inside the loop does not disturb
        // iteration over the live key set. Sessions are matched with equals; a thread unbound
        // since the copy has no helper and is skipped.
        Object[] list = thread2session.keySet().toArray(new Thread[0]);
        for (int i = list.length - 1; i >= 0; i--) {
            Thread thread = (Thread)list[i];
            CurrentSessionHelper helper =  thread2session.get(thread);
            if (helper != null && helper.getSession().equals(session)) {
            	thread2session.remove(thread);
            }
        }
    }
}
