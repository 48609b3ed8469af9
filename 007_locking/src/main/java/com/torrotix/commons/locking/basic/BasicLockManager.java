/*
 * Grants resource locks on a background acquisition thread, while a second thread expires timed
 * requests. Callers queue acquire requests, some with an expiry, and queue releases. Each
 * acquisition pass applies all queued releases through the persistence manager, then sorts the
 * acquire queue and tries each request in turn. A request is granted when enough of its resources
 * are either already held by the same acquirer or reported available. Outcomes reach callers only
 * through LockCallback methods, and the blocking acquire methods wrap this with a latch-based
 * callback. The constructor leaves the manager stopped, so start must run before any request is
 * served.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockAcquisitionException;
import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Basic lock manager that delegates to a lock persistence manager
 *
 */
public class BasicLockManager
extends LockManager {

    private final static Logger log = Logger
            .getLogger(BasicLockManager.class);

    /**
     * All availability checks, grants, releases and query methods go through this object.
     */
    private final LockPersistenceManager lpm;

    /**
     * Pending acquire requests. Its monitor guards this list and timeOutRequests and is held for
     * the whole of each acquisition pass. The timeout thread waits on it, so every add and remove
     * path notifies it and that thread recomputes its wait.
     */
    private final List<QueuedAcquireRequest> acquireQueue =
        new LinkedList<QueuedAcquireRequest>();

    /**
     * Holds only the queued requests that have a time-out date. Every path that drops a request
     * from acquireQueue also drops it here. The timeout loop stops at the first unexpired entry,
     * so it relies on this set iterating in ascending expiry order; arrival order breaks ties, so
     * requests that expire in the same millisecond are all kept.
     */
    private final SortedSet<QueuedAcquireRequest> timeOutRequests =
        new TreeSet<QueuedAcquireRequest>(new QueuedAcquireRequestTimeOutComparator()
                .thenComparingLong(QueuedAcquireRequest::getSequence));

    /**
     * Pending releases in arrival order, guarded by their own monitor. Only the acquisition thread
     * drains them, so a release takes effect there and not on the caller's thread.
     */
    private final Queue<QueuedReleaseRequest> releaseQueue =
        new LinkedList<QueuedReleaseRequest>();

    private Thread acquisitionThread;
    private Thread timeoutThread;
    /**
     * The constructor sets this to true, so a new manager serves nothing until start; shutdown
     * sets it again. Both thread loops test it on every pass.
     */
    private boolean shutdown;

    /**
     * Set by acquireLock and notifyNewResourcesAvailable under this object's monitor, so a request
     * queued or a resource notice given while a pass ends gets one more pass instead of waiting
     * unseen.
     */
    private boolean newRequest;

    /**
     * Handshake with the acquisition pass. notifyNewResourcesAvailable marks it available, and a
     * pass that sees that marks it resetting and stops. The next pass sets it back to default so
     * the wait in processRequests works again.
     */
    private final NewResourceAvailableState newResourceAvailable =
        new NewResourceAvailableState();

    /**
     * Scratch lists reused for each request on the acquisition thread. existingList holds every
     * resource in the acquirer's current locks, and resourceList and exclusiveList collect the
     * picks that become the new lock. processAcquisitionRequests clears all three before each
     * request.
     */
    private final List<Resource> existingList = new ArrayList<Resource>();
    private final List<Resource> resourceList = new ArrayList<Resource>();
    private final List<Resource> exclusiveList = new ArrayList<Resource>();

    /**
     * Constructor
     * @param persistenceManager the instance
     */
    public BasicLockManager(LockPersistenceManager persistenceManager) {
        super();

        this.lpm = persistenceManager;
        // The persistence manager gets a handle while the manager is still stopped; each getHandle
        // call builds a new handle.
        persistenceManager.init(getHandle());
        this.shutdown = true;
    }

    protected LockPersistenceManager getLockPersistenceManager() {
        return lpm;
    }

    /**
     * Synchronized, so two concurrent starts cannot both pass the running check. The flag is
     * cleared before the threads start because each loop exits at once if it sees the manager
     * stopped. After shutdown the flag is true again, so start can be called again.
     */
    public synchronized void start() {
        if (isRunning()) {
            throw new IllegalStateException("BasicLockManager is already running");
        }

        shutdown = false;

        acquisitionThread = new Thread(new AcquisitionRunnable(this), "BasicLockManager");
        acquisitionThread.setUncaughtExceptionHandler(new BasicLockManagerUncaughtExceptionHandler(this));
        acquisitionThread.start();

        timeoutThread = new Thread(new AcquisitionRequestTimeoutRunnable(this), "BasicLockManagerTimeout");
        // As a daemon the timeout thread does not hold the JVM open. The acquisition thread is not
        // a daemon, so it keeps the JVM running until shutdown lets its loop end.
        timeoutThread.setDaemon(true);
        timeoutThread.setUncaughtExceptionHandler(new BasicLockManagerUncaughtExceptionHandler(this));
        timeoutThread.start();
    }

    /**
     * Sets the flag first, aborts the queued requests, then wakes both loops: the acquisition
     * thread waits on this object and the timeout thread waits on acquireQueue. The monitors are
     * nested acquireQueue first, then this.
     */
    public void shutdown() {
        shutdown = true;

        synchronized (getAcquireQueue()) {
            for (QueuedAcquireRequest qar : getAcquireQueue()) {
                // The flag is already set when these aborts fire, so the blocking acquire methods
                // turn each one into an InterruptedException rather than a
                // LockAcquisitionException.
                qar.getCallback().abort();
            }
            getAcquireQueue().clear();
            getTimeOutRequests().clear();
            synchronized (this) {
                notifyAll();
                getAcquireQueue().notifyAll();
            }
        }
    }

    public boolean isRunning() {
        return !shutdown;
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#acquireLock(com.torrotix.commons.locking.LockAcquirer, com.torrotix.commons.locking.ResourceRequest)
     */
    @Override
    public Lock acquireLock(LockAcquirer acquirer, ResourceRequest request)
            throws InterruptedException, LockAcquisitionException {
        // Blocks with no expiry, so the wait ends only through a callback or an interruption.
        BlockingLockCallback callback = new BlockingLockCallback(acquirer);

        acquireLock(callback, request);

        try {
            callback.waitForEvent();
        }
        catch (InterruptedException e) {
            // On interruption the request is first taken off the queue, if it is still there, and
            // then the interrupt is rethrown.
            cancelLockAcquisition(callback);
            throw e;
        }

        // The checks run in a fixed order. An abort while stopped is reported as
        // InterruptedException because shutdown aborts every queued request. An inactive outcome
        // matches none of the named checks and ends in the last branch.
        if (callback.isAcquired()) {
            return callback.getLock();
        }
        else if (callback.isTimedOut()) {
            throw new LockAcquisitionException("Lock wait timed out");
        }
        else if (callback.isAborted() && !isRunning()) {
            throw new InterruptedException("The lock manager shut down");
        }
        else if (callback.isAborted()) {
            throw new LockAcquisitionException("Lock wait was aborted");
        }
        else if (callback.isDeadlocked()) {
            throw new LockAcquisitionException("Lock wait deadlocked");
        }
        else {
            throw new LockAcquisitionException("Lock wait ended for unknown reason");
        }
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#acquireLock(com.torrotix.commons.locking.LockCallback, com.torrotix.commons.locking.ResourceRequest)
     */
    @Override
    public void acquireLock(LockCallback callback, ResourceRequest request) {
        // With no expiry the request never enters timeOutRequests. It stays queued until it is
        // granted, aborted, found inactive or cancelled.
        tryAcquireLock(callback, request, null);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#tryAcquireLock(com.torrotix.commons.locking.LockAcquirer, com.torrotix.commons.locking.ResourceRequest, java.lang.Long)
     */
    @Override
    public Lock tryAcquireLock(LockAcquirer acquirer, ResourceRequest request, Long timeOut)
            throws InterruptedException {
        // Same wait as acquireLock, but an expired request returns null instead of throwing.
        // LockAcquisitionException is thrown below without being declared, so it is an unchecked
        // exception.
        BlockingLockCallback callback = new BlockingLockCallback(acquirer);

        tryAcquireLock(callback, request, timeOut);

        try {
            callback.waitForEvent();
        }
        catch (InterruptedException e) {
            cancelLockAcquisition(callback);
            throw e;
        }

        if (callback.isAcquired()) {
            return callback.getLock();
        }
        else if (callback.isTimedOut()) {
            return null;
        }
        else if (callback.isAborted() && !isRunning()) {
            throw new InterruptedException("The lock manager shut down");
        }
        else if (callback.isAborted()) {
            throw new LockAcquisitionException("Lock wait was aborted");
        }
        else if (callback.isDeadlocked()) {
            throw new LockAcquisitionException("Lock wait deadlocked");
        }
        else {
            throw new LockAcquisitionException("Lock wait ended unknown reasons");
        }
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#tryAcquireLock(com.torrotix.commons.locking.LockCallback, com.torrotix.commons.locking.ResourceRequest, java.lang.Long)
     */
    @Override
    public void tryAcquireLock(LockCallback callback, ResourceRequest request, Long timeOut) {
        // timeOut is in milliseconds and narrowed to int; e.g. 90 gives an expiry 90 ms from now.
        // The expiry is fixed here, at enqueue time.
        Date expireDate = null;

        if (timeOut != null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MILLISECOND, timeOut.intValue());
            expireDate = cal.getTime();
        }

        QueuedAcquireRequest qr = new QueuedAcquireRequest(callback, request, expireDate);

        acquireLock(qr);
    }

    /**
     * Queues the request and wakes both threads. The two monitors are taken one after the other,
     * never nested. A request arriving during a pass blocks on the queue monitor until that pass
     * ends, and newRequest then forces one more pass.
     */
    private void acquireLock(QueuedAcquireRequest qr) {
        synchronized (getAcquireQueue()) {
            log.debug("Received request to acquire a lock: " + qr.getRequest().toString());
            getAcquireQueue().add(qr);

            if (qr.getTimeOutDate() != null) {
                getTimeOutRequests().add(qr);
            }

            // Wakes the timeout thread so it can shorten its wait if this request expires before
            // the current first entry.
            getAcquireQueue().notifyAll();
        }

        synchronized (this) {
            newRequest = true;
            notifyAll();
        }
    }

    /**
     * Removes every queued request whose callback's acquirer equals this acquirer, dropping each
     * from the expiry set too. Each one is then aborted. The callbacks run while the queue monitor
     * is held.
     */
    @Override
    public void abortAcquirerWaitingForLocks(LockAcquirer acquirer) {
        synchronized (getAcquireQueue()) {
            Iterator<QueuedAcquireRequest> qarItr = getAcquireQueue().iterator();

            while (qarItr.hasNext()) {
                QueuedAcquireRequest qar = qarItr.next();

                if (acquirer.equals(qar.getCallback().getAcquirer())) {
                    qarItr.remove();
                    getTimeOutRequests().remove(qar);
                    getAcquireQueue().notifyAll();

                    qar.getCallback().abort();
                }
            }
        }
    }

    /**
     * Removes every queued request that has this callback but calls none of its methods, so the
     * callback is never ended. The blocking methods use this after an interruption, when no one is
     * waiting on it. If the request is already gone, nothing happens.
     */
    public void cancelLockAcquisition(LockCallback callback) {
        synchronized (getAcquireQueue()) {
            Iterator<QueuedAcquireRequest> qarItr = getAcquireQueue().iterator();

            while (qarItr.hasNext()) {
                QueuedAcquireRequest qar = qarItr.next();

                if (callback.equals(qar.getCallback())) {
                    qarItr.remove();
                    getTimeOutRequests().remove(qar);
                    getAcquireQueue().notifyAll();
                }
            }
        }
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#releaseLock(com.torrotix.commons.locking.Lock)
     */
    @Override
    protected void releaseLock(Lock lock) {
        // Only queued here. The persistence manager sees the release when the acquisition thread
        // next runs processReleaseRequests, so the resources are not yet free when this returns.
        QueuedReleaseRequest qrr = new QueuedReleaseRequest(lock);

        synchronized (getReleaseQueue()) {
            getReleaseQueue().add(qrr);
        }

        // No flag is set because the acquisition thread's wait check already skips waiting while
        // the release queue is not empty.
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#releaseResource(com.torrotix.commons.locking.Lock, com.torrotix.commons.locking.Resource)
     */
    @Override
    protected void releaseResource(Lock lock, Resource resource) {
        // Carrying a resource marks the release of that single resource rather than the whole
        // lock.
        QueuedReleaseRequest qrr = new QueuedReleaseRequest(lock, resource);

        synchronized (getReleaseQueue()) {
            getReleaseQueue().add(qrr);
        }

        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#notifyNewResourcesAvailable()
     */
    @Override
    public void notifyNewResourcesAvailable() {
        // Not nested with this object's monitor. The acquisition thread takes this monitor and
        // then the state's, so holding both here in the other order could deadlock.
        synchronized(getNewResourceAvailableState()) {
            getNewResourceAvailableState().available();
        }
        synchronized (this) {
            newRequest = true;
            notifyAll();
        }
    }

    /**
     * Callback for allowing sub-classes to perform pre-request processing
     */
    protected void preRequestProcessing() {
        // do nothing
    }

    /**
     * Acquisition thread loop. Releases are applied before acquisitions so freed resources are
     * visible to the same pass. The thread sleeps only while running, when no release or new
     * request is pending and the last pass was not cut short by new resources; otherwise it loops
     * at once.
     */
    void processRequests() {
        while (isRunning()) {
            try {
                preRequestProcessing();

                processReleaseRequests();
                processAcquisitionRequests();

                synchronized (this) {
                    // The check and the clearing of newRequest happen under the same monitor that
                    // acquireLock uses to set it. A flag set after the check cannot slip in before
                    // the wait, because notifyAll cannot run until wait releases the monitor.
                    if (isRunning() && !newRequest && getReleaseQueue().isEmpty() && !getNewResourceAvailableState().isResetting()) {
                        try {
                            wait();
                        }
                        catch (InterruptedException e) {
                            // An interrupt does not stop the thread: it is printed and the loop
                            // goes on.
                            e.printStackTrace();
                        }
                    }
                    newRequest = false;
                }
            }
            finally {
                // Runs after every pass, even one that throws. The exception still leaves the loop
                // and ends the thread through its uncaught-exception handler.
                postRequestProcessing();
            }
        }
    }

    /**
     * Callback for allowing sub-classes to perform post-request processing
     */
    protected void postRequestProcessing() {
        // do nothing
    }

    /**
     * Timeout thread loop. It holds the acquire queue's monitor while expiring entries, the same
     * monitor an acquisition pass holds, so a request cannot be granted and timed out at once.
     * Wait releases the monitor between sweeps.
     */
    void processRequestTimeouts() {
        Date date;

        while (isRunning()) {
            synchronized (getAcquireQueue()) {
                long currentTimeMillis = System.currentTimeMillis();

                Iterator<QueuedAcquireRequest> timeOutItr = getTimeOutRequests().iterator();
                while (timeOutItr.hasNext()) {
                    QueuedAcquireRequest qar = timeOutItr.next();

                    date = qar.getTimeOutDate();

                    // An entry expires once the clock reaches its date. For example, with an
                    // expiry at 1000, now at 1000 times it out, while now at 999 stops the sweep,
                    // since every later entry expires no sooner.
                    if (currentTimeMillis < date.getTime()) {
                        break;
                    }

                    // Both removals happen under the monitor, so the next acquisition pass never
                    // sees a timed-out request.
                    qar.getCallback().timeOut();
                    getAcquireQueue().remove(qar);
                    timeOutItr.remove();
                }

                try {
                    if (getTimeOutRequests().isEmpty()) {
                        // With no expiring request, it sleeps until an enqueue, a removal or
                        // shutdown notifies the queue.
                        getAcquireQueue().wait();
                    }
                    else {
                        QueuedAcquireRequest qar = getTimeOutRequests().first();
                        date = qar.getTimeOutDate();
                        // For example, a first expiry 250 ms from now waits 250 ms, unless a
                        // notify about a new or removed request wakes it sooner to recompute.
                        long waitTime = date.getTime() - System.currentTimeMillis();
                        // Clamped because Object.wait throws IllegalArgumentException for a
                        // negative time, and waits for ever for 0.
                        getAcquireQueue().wait(Math.max(1, waitTime));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One acquisition pass, run with the acquire queue's monitor held throughout. Enqueue, cancel,
     * abort and timeout calls block until it returns, and every callback here runs under that
     * monitor. Requests are tried in comparator order. One that cannot be met yet stays queued and
     * the pass moves on, so a later request can be granted ahead of it.
     */
    protected void processAcquisitionRequests() {
        boolean debugEnabled = log.isDebugEnabled();

        synchronized (getAcquireQueue()) {
            // A resetting state means the last pass stopped for new resources. Clearing it here
            // lets the wait check in processRequests sleep again after this pass.
            synchronized (getNewResourceAvailableState()) {
                if (getNewResourceAvailableState()
                        .isResetting()) {
                    getNewResourceAvailableState()
                    .complete();
                }
            }

            if (!getAcquireQueue().isEmpty()) {
                try {
                    // If a comparison throws, the pass returns without trying any request and
                    // every request stays queued.
                    Collections.sort(getAcquireQueue(), getQueuedAcquireRequestComparator());
                }
                catch (RuntimeException e) {
                    // something went wrong during the comparison of requests
                    if (debugEnabled) {
                        log.debug("Error occurred sorting acquisition requests: " + e.toString());
                    }

                    return;
                }

                if (debugEnabled) {
                    log.debug("Processing " + getAcquireQueue().size() + " acquisition requests");
                }

                Iterator<QueuedAcquireRequest> qarItr = getAcquireQueue().iterator();

                while (qarItr.hasNext()) {
                    QueuedAcquireRequest qar = qarItr.next();

                    if (debugEnabled) {
                        log.debug("Processing acquisition request: " +
                                qar.getRequest());
                    }


                    synchronized (getNewResourceAvailableState()) {
                        // Checked before each request, not once per pass. Resources that appear
                        // mid-pass stop the pass, so requests ranked earlier get the first chance
                        // at them next pass. The resetting state makes processRequests skip its
                        // wait.
                        if (getNewResourceAvailableState().isAvailable()) {
                            getNewResourceAvailableState()
                                    .reset();

                            if (debugEnabled) {
                                log.debug("New resource available, " +
                                        "resetting processing of acquisition " +
                                        "requests");
                            }

                            return;
                        }
                    }

                    if (!getReleaseQueue().isEmpty()) {
                        // if more release requests have come in, stop processing acquire requests and have them processed
                        if (debugEnabled) {
                            log.debug("Not all release requests processed, resetting processing of acquisition requests");
                        }

                        return;
                    }

                    getExistingList().clear();
                    getResourceList().clear();
                    getExclusiveList().clear();

                    // get existing resources
                    List<Lock> lockList = getLockPersistenceManager().getAllLocksForLockAcquirer(qar.getCallback().getAcquirer());

                    // Fills existingList so that precheck and processSimpleRequest can pick
                    // resources this acquirer already holds without asking the persistence manager
                    // whether they are available.
                    for (Lock lock : lockList) {
                        for (Resource resource : lock.getResources()) {
                            getExistingList().add(resource);
                        }
                    }

                    // try to acquire lock
                    boolean allAvailable = false;
                    ResourceRequest request = qar.getRequest();

                    try {
                        // Adds to resourceList and exclusiveList only on success; after a failure
                        // they stay empty.
                        allAvailable = processRequest(request);
                    }
                    catch (ResourceInactiveException e) {
                        // Inactive resources end the request. allAvailable stays false, so the
                        // grant block below is skipped.
                        qarItr.remove();

                        getTimeOutRequests().remove(qar);
                        getAcquireQueue().notifyAll();

                        qar.getCallback().inactive();
                    }
                    catch (Exception e) {
                        // if an exception occurs while processing the request
                        // then it is not possible to fulfill the request
                        qarItr.remove();

                        getTimeOutRequests().remove(qar);
                        getAcquireQueue().notifyAll();

                        // Any other failure aborts the request, and allAvailable again stays
                        // false.
                        qar.getCallback().abort();
                    }

                    // acquired the lock?
                    if (allAvailable) {
                        // The persistence manager records the new lock before the callback hears
                        // of it.
                        LockHolder holder = new LockHolder(null, qar.getCallback().getAcquirer());
                        Lock lock = new Lock(null, holder, getResourceList(), getExclusiveList(), getHandle());
                        if (debugEnabled) {
                            log.debug("Lock acquired: "
                                    + lock);
                        }

                        boolean lockAcquired = true;

                        try {
                            getLockPersistenceManager().lockAcquired(lock);
                        }
                        catch (Exception e) {
                            // If recording fails, the request is still removed, and its callback
                            // is aborted instead of being given the lock.
                            lockAcquired = false;
                        }

                        // Removal happens whatever the outcome, so a granted request cannot be
                        // tried again.
                        qarItr.remove();

                        getTimeOutRequests().remove(qar);
                        getAcquireQueue().notifyAll();

                        if (lockAcquired) {
                            qar.getCallback().lockAcquired(lock);
                        }
                        else {
                            qar.getCallback().abort();
                        }
                    }
                    else {
                        // An unmet request stays in place. Another pass runs only after a release,
                        // a new request, a resource notice or shutdown wakes the thread.
                        if (debugEnabled) {
                            log.debug("Lock not acquired yet");
                        }
                    }
                }
            }
        }
    }

    /**
     * @param request the request to process
     * @return true if request was successful
     * @throws ResourceInactiveException in an error condition where resources might be inactive and not available
     */
    protected boolean processRequest(ResourceRequest request)
    throws ResourceInactiveException {
        // Tries the cheap check first: if the acquirer's held resources alone satisfy the request,
        // no availability query is made. Otherwise the full check runs from cleared lists.
        // existingList must already hold the acquirer's resources. For example, if the acquirer
        // holds A and B and asks for 1 of [B, C], precheck picks B and returns true.
        List<Resource> resourceList = new ArrayList<Resource>();
        List<Resource> exclusiveList = new ArrayList<Resource>();
        boolean result = false;

        if (precheckRequest(request, resourceList, exclusiveList)) {
            result = true;
        } else {
            // drop what a failed precheck picked
            resourceList.clear();
            exclusiveList.clear();
            result = processRequest(request, resourceList, exclusiveList);
        }

        if (result) {
            getResourceList().addAll(resourceList);
            getExclusiveList().addAll(exclusiveList);
        }

        return result;
    }

    /**
     * @param request the request to process
     * @param resources list to populate with possible resources
     * @param exclusiveResources list to populate with possible exclusive resources
     * @return true if request was successful
     * @throws ResourceInactiveException in an error condition where resources might be inactive and not available
     */
    protected boolean processRequest(ResourceRequest request, List<Resource> resources, List<Resource> exclusiveResources)
    throws ResourceInactiveException {
        // Composite requests recurse into their sub-requests, which may themselves be composite.
        if (request.isComposite()) {
            return processCompositeRequest(request, resources, exclusiveResources);
        }
        else {
            return processSimpleRequest(request, resources, exclusiveResources);
        }
    }

    /**
     * Picks resources for one flat request, first ones the acquirer already holds, then ones the
     * persistence manager reports available in the requested mode. It only appends to the lists,
     * never removes, and processCompositeRequest relies on that when it takes the new tail.
     */
    private boolean processSimpleRequest(ResourceRequest request,
            List<Resource> resources, List<Resource> exclusiveResources)
     throws ResourceInactiveException {
        int numberToLock = request.getNumberToLock();
        List<? extends Resource> oResources = request.getResources();
        if (numberToLock == -1) {
            // -1 asks for all of them
            numberToLock = oResources.size();
        }

        List<Resource> list = new ArrayList<Resource>();
        list.addAll(oResources);

        Iterator<Resource> itr = list.iterator();
        while (itr.hasNext()) {
            Resource r = itr.next();
            if (!r.isActive()) {
                itr.remove();
            }
        }

        // Throws only when inactivity is the cause. Asking for 2 of [A, B, C] with A and B
        // inactive leaves 1 active, below both 2 and 3, so it throws. Asking for 5 of the same
        // three, all active, leaves 3, which is not below 3, so the method returns false later
        // instead.
        if (list.size() < numberToLock && list.size() < oResources.size()) {
            throw new ResourceInactiveException("Not enough resources are active to fulfill the lock request");
        }

        // For example, an acquirer holding C that asks for 2 of [A, B, C] counts C here and needs
        // only one more from the availability pass.
        if (!getExistingList().isEmpty()) {
            Iterator<Resource> existingItr = list.iterator();
            while (existingItr.hasNext()) {
                Resource resource = existingItr.next();

                // resources may already hold the picks of other sub-requests: none is picked twice
                if (getExistingList().contains(resource) && !resources.contains(resource)) {
                    numberToLock--;
                    resources.add(resource);

                    if (request.isExclusive()) {
                        exclusiveResources.add(resource);
                    }
                }

                if (numberToLock == 0) {
                    break;
                }
            }
        }

        // Each active resource not yet picked is taken if the persistence manager reports it
        // available in this request's mode, until enough are picked.
        if (numberToLock > 0 ) {
            Iterator<Resource> availableItr = list.iterator();
            while (availableItr.hasNext()) {
                Resource resource = availableItr.next();

                if (!resources.contains(resource)
                        && getLockPersistenceManager().isAvailable(resource, request.isExclusive())) {
                    numberToLock--;
                    resources.add(resource);

                    if (request.isExclusive()) {
                        exclusiveResources.add(resource);
                    }
                }

                if (numberToLock == 0) {
                    break;
                }
            }
        }

        // Picks made before a failure stay in the lists. Callers discard them, because they only
        // keep the lists of a request that succeeds.
        if (numberToLock == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Tries sub-requests in order until numberToLock of them succeed. A sub-request's picks are
     * kept only if it succeeds.
     */
    private boolean processCompositeRequest(ResourceRequest compositeRequest,
            List<Resource> resourceList, List<Resource> exclusiveList)
    throws ResourceInactiveException {
        int numberToLock = compositeRequest.getNumberToLock();

        int numberOfInactive = 0;

        List<? extends ResourceRequest> requests = compositeRequest.getRequests();
        // -1 asks for all of them
        final int numberNeeded = numberToLock == -1 ? requests.size() : numberToLock;
        numberToLock = numberNeeded;

        // Each sub-request starts from the picks so far, so no resource is picked twice.
        List<Resource> cumulativeResourceList = new ArrayList<Resource>(resourceList);
        List<Resource> cumulativeExclusiveList = new ArrayList<Resource>();

        for (ResourceRequest request : requests) {
            try {
                // Each attempt works on a copy, so the partial picks of a failed sub-request do
                // not carry into later ones.
                List<Resource> subResourceList = new ArrayList<Resource>(cumulativeResourceList);
                List<Resource> subExclusiveList = new ArrayList<Resource>();

                if (processRequest(request, subResourceList, subExclusiveList)) {
                    numberToLock--;

                    cumulativeResourceList = subResourceList;
                    cumulativeExclusiveList.addAll(subExclusiveList);
                }

                if (numberToLock == 0) {
                    break;
                }
            }
            catch (ResourceInactiveException e) {
                numberOfInactive++;
                // not breaking here in case some request can still be satisfied
                // eventually throw an error if there isn't possibly enough active resources to fulfill the
                //    composite request
            }
        }

        if (numberToLock > 0) {
            // Throws only if too few sub-requests remain that are not inactive. With 3
            // sub-requests and 2 needed, 2 inactive leave 1, so it throws; with 1 inactive, 2
            // remain and it returns false so the request keeps waiting.
            if (requests.size() - numberOfInactive < numberNeeded) {
                throw new ResourceInactiveException("Not enough resources are active to fulfill the lock request");
            }

            return false;
        }
        else {
            // The cumulative list began as a copy of resourceList and only grew by appending, so
            // the tail past resourceList's size is exactly the new picks. For example, 2 entries
            // before and 5 after adds the last 3.
            resourceList.addAll(cumulativeResourceList.subList(resourceList.size(), cumulativeResourceList.size()));
            exclusiveList.addAll(cumulativeExclusiveList);

            return true;
        }
    }

    /**
     * Tries to meet the request from the acquirer's held resources alone, with no availability
     * query and no active check. With nothing held, it fails at once.
     */
    protected boolean precheckRequest(ResourceRequest request,
            List<Resource> resources, List<Resource> exclusiveResources)
    throws ResourceInactiveException {
        boolean result = false;

        if (getExistingList().isEmpty()) {
            result = false;
        }
        else if (request.isComposite()) {
            result = precheckCompositeRequest(request, resources, exclusiveResources);
        }
        else {
            result = precheckSimpleRequest(request, resources, exclusiveResources);
        }

        return result;
    }

    /**
     * Counts requested resources the acquirer already holds, skipping ones already picked, and
     * succeeds when numberToLock of them are found. For example, holding A and C, a request for 2
     * of [A, B, C] succeeds.
     */
    protected boolean precheckSimpleRequest(ResourceRequest request,
            List<Resource> resources, List<Resource> exclusiveResources) {
        int numberToLock = request.getNumberToLock();
        List<? extends Resource> list = request.getResources();

        for (Resource resource : list) {
            if (getExistingList().contains(resource) && !resources.contains(resource)) {
                numberToLock--;
                resources.add(resource);

                if (request.isExclusive()) {
                    exclusiveResources.add(resource);
                }
            }

            if (numberToLock == 0) {
                break;
            }
        }

        if (numberToLock == 0) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Works like processCompositeRequest but calls precheckRequest for each sub-request. It simply
     * returns false when fewer than numberToLock sub-requests are met.
     */
    protected boolean precheckCompositeRequest(ResourceRequest compositeRequest,
            List<Resource> resources, List<Resource> exclusiveResources)
    throws ResourceInactiveException {
        int numberToLock = compositeRequest.getNumberToLock();

        int numberOfInactive = 0;

        List<? extends ResourceRequest> requests = compositeRequest.getRequests();

        // As in processCompositeRequest, each sub-request starts from the picks so far.
        List<Resource> cumulativeResourceList = new ArrayList<Resource>(resources);
        List<Resource> cumulativeExclusiveList = new ArrayList<Resource>();

        for (ResourceRequest request : requests) {
            try {
                List<Resource> subResourceList = new ArrayList<Resource>(cumulativeResourceList);
                List<Resource> subExclusiveList = new ArrayList<Resource>();

                if (precheckRequest(request, subResourceList, subExclusiveList)) {
                    numberToLock--;

                    cumulativeResourceList = subResourceList;
                    cumulativeExclusiveList.addAll(subExclusiveList);
                }

                if (numberToLock == 0) {
                    break;
                }
            }
            catch (ResourceInactiveException e) {
                numberOfInactive++;
                // not breaking here in case some request can still be satisfied
            }
        }

        if (numberToLock == 0) {
            // Appends only the new tail, in the same way as processCompositeRequest.
            resources.addAll(cumulativeResourceList.subList(resources.size(), cumulativeResourceList.size()));
            exclusiveResources.addAll(cumulativeExclusiveList);

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Applies every queued release in arrival order while holding the release queue's monitor, so
     * releaseLock and releaseResource callers block until the batch is done. A null resource means
     * the whole lock is released. Returns true if anything was processed.
     */
    private boolean processReleaseRequests() {
        boolean requestsReleased = false;

        synchronized (getReleaseQueue()) {
            if (!getReleaseQueue().isEmpty()) {
                log.debug("Processing " +
                        getReleaseQueue().size() + " release requests");

                Iterator<QueuedReleaseRequest> qrrItr = getReleaseQueue().iterator();

                while (qrrItr.hasNext()) {
                    QueuedReleaseRequest qrr = qrrItr.next();

                    log.debug("Releasing " + qrr.getLock());

                    try {
                        if (qrr.getResource() == null) {
                            getLockPersistenceManager().lockReleased(qrr.getLock());
                        }
                        else {
                            getLockPersistenceManager().resourceReleased(qrr.getLock(), qrr.getResource());
                        }
                    }
                    catch (Exception e) {
                        // ignore the failure so the remaining release requests are still processed
                    }
                }

                requestsReleased = true;
                // The queue is cleared only after the whole batch, so failed releases are dropped
                // along with the rest and not retried.
                getReleaseQueue().clear();
            }
        }
        return requestsReleased;
    }

    /**
     * Overridable ordering for the acquire queue; a new comparator is built for each sort.
     */
    protected Comparator<QueuedAcquireRequest> getQueuedAcquireRequestComparator() {
        return new QueuedAcquireRequestComparator(this);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLockHolders()
     */
    @Override
    public List<LockHolder> getAllLockHolders() {
        // This and the other query methods read the persistence manager directly. They reflect
        // releases the acquisition thread has already applied, but not ones still queued.
        return getLockPersistenceManager().getAllLockHolders();
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocks()
     */
    @Override
    public List<Lock> getAllLocks() {
        return getLockPersistenceManager().getAllLocks();
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForLockAcquirer(com.torrotix.commons.locking.LockAcquirer)
     */
    @Override
    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        return getLockPersistenceManager().getAllLocksForLockAcquirer(acquirer);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForLockHolder(com.torrotix.commons.locking.LockHolder)
     */
    @Override
    public List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        return getLockPersistenceManager().getAllLocksForLockHolder(holder);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForResource(com.torrotix.commons.locking.Resource)
     */
    @Override
    public List<Lock> getAllLocksForResource(Resource resource) {
        return getLockPersistenceManager().getAllLocksForResource(resource);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getAllLocksForResourceType(com.torrotix.commons.locking.ResourceType)
     */
    @Override
    public List<Lock> getAllLocksForResourceType(ResourceType type) {
        return getLockPersistenceManager().getAllLocksForResourceType(type);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getNumberOfLocksOnResource(com.torrotix.commons.locking.Resource)
     */
    @Override
    public int getNumberOfLocksOnResource(Resource resource) {
        return getLockPersistenceManager().getNumberOfLocksOnResource(resource);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#isAvailable(com.torrotix.commons.locking.Resource, boolean)
     */
    @Override
    public boolean isAvailable(Resource resource, boolean exclusive) {
        return getLockPersistenceManager().isAvailable(resource, exclusive);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#isResourceAcquired(com.torrotix.commons.locking.LockAcquirer, com.torrotix.commons.locking.Resource)
     */
    @Override
    public boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        return getLockPersistenceManager().isResourceAcquired(acquirer, resource);
    }

    /**
     * @see com.torrotix.commons.locking.LockManager#getHandle()
     */
    @Override
    public LockManagerHandle getHandle() {
        // Each call builds a new handle around this manager.
        return new BasicLockManagerHandle(this);
    }

    /**
     * These accessors return the live fields, so subclasses that use them must take the same
     * monitors as this class.
     */
    protected List<QueuedAcquireRequest> getAcquireQueue() {
        return acquireQueue;
    }

    protected Queue<QueuedReleaseRequest> getReleaseQueue() {
        return releaseQueue;
    }

    protected SortedSet<QueuedAcquireRequest> getTimeOutRequests() {
        return timeOutRequests;
    }

    protected NewResourceAvailableState getNewResourceAvailableState() {
        return newResourceAvailable;
    }

    protected List<Resource> getExistingList() {
        return existingList;
    }

    protected List<Resource> getResourceList() {
        return resourceList;
    }

    protected List<Resource> getExclusiveList() {
        return exclusiveList;
    }

}
