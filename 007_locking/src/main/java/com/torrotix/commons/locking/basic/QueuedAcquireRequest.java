/*
 * Holds one pending lock acquisition: the callback to notify, the requested resource and its
 * deadline, plus an arrival number. The fields never change after construction, and the arrival
 * number comes from a counter shared by every instance, so later requests get larger numbers.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.locking.ResourceRequest;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

class QueuedAcquireRequest {
    
    /**
     * Shared across all instances. getAndIncrement gives each request its own value even under
     * concurrent construction, and the first request gets 0.
     */
    private static final AtomicLong nextSequence = new AtomicLong();

    /**
     * Arrival order; breaks ties between requests that expire in the same millisecond.
     */
    private final long sequence = nextSequence.getAndIncrement();

    private final LockCallback callback;
    private final ResourceRequest request;
    private final Date timeOutDate;

    QueuedAcquireRequest(LockCallback callback, ResourceRequest request, Date timeOutDate) {
        this.callback = callback;
        this.timeOutDate = timeOutDate;
        this.request = request;
    }

    LockCallback getCallback() {
        return callback;
    }

    ResourceRequest getRequest() {
        return request;
    }

    Date getTimeOutDate() {
        return timeOutDate;
    }

    long getSequence() {
        return sequence;
    }
}
